/*
 * STAND-IN for Google Play's billing helper: the result of an operation.
 */
package net.dratatro.rpt.player.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // This stub gives the raw message and the numeric code, unlike the Google Play billing
        // sample's IabResult, which prefixes "IabResult: " and describes the code in words.
        return message + " (response " + response + ")";
    }
}
