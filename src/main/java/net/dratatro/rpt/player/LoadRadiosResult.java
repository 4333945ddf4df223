/*
 * Holds the outcome of loading radios: the list built with addRadio, an error code and message,
 * and the id of the default radio.
 */
package net.dratatro.rpt.player;

import java.util.ArrayList;
import java.util.List;

public class LoadRadiosResult {
    private List<Radio> radioList = new ArrayList<>();
    private String errorMessage = "";
    private int errorCode = 0;
    private int defaultRadio;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<Radio> getRadioList() {
        return radioList;
    }

    public void addRadio(Radio radio) {
        radioList.add(radio);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getDefaultRadio() {
        return defaultRadio;
    }

    public void setDefaultRadio(int defaultRadio) {
        this.defaultRadio = defaultRadio;
    }

    /**
     * Linear search for the position whose radio id equals defaultRadio. With ids [5, 9, 12] and
     * defaultRadio 9 it returns 1, while no match or an empty list returns 0.
     */
    public int getDefaultRadioIndex() {
        for(int i = 0; i < radioList.size(); i++){
            if (radioList.get(i).getId() == defaultRadio)
                return i;
        }
        return 0;
    }
}
