/*
 * Plain data holder for one radio of the list: setters fill its fields, and PlayerActivity and
 * RadioSpinAdapter read its id, name and URL.
 */
package net.dratatro.rpt.player;

/**
 * A radio of the server's list.
 */
public class Radio {
    /**
     * Key for the last-radio and favorite preferences in PlayerActivity.
     */
    private int id;
    /**
     * Shown in the spinner by RadioSpinAdapter.
     */
    private String name;
    /**
     * RTMP URL that PlayerActivity uses both to connect and to play.
     */
    private String url;
    private String channel;
    private boolean hasProblems;
    private String website;
    private String problemDescription;
    private float delay;
    private String logo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setHasProblems(boolean hasProblems) {
        this.hasProblems = hasProblems;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setProblemDescription(String problemDescription) {
        this.problemDescription = problemDescription;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
