/*
 * Carries two major strings and a boolean flag paired with major4, all set and read through
 * unchecked accessors.
 */
package team.SJTU.Yanjiuseng.MessageTab.ResearchDetailPackage;

/**
 * Model for research fragment
 * of which major is of interest
 */

public class ResearchDetailModel {
    private String major5;
    private String major4;
    /**
     * Defaults to false; setIsMajor4Show is its only writer and isMajor4Show its reader.
     */
    private boolean isMajor4Show;

    public String getMajor5() {
        return major5;
    }

    public void setMajor5(String major5) {
        this.major5 = major5;
    }

    public String getMajor4() {
        return major4;
    }

    public void setMajor4(String major4) {
        this.major4 = major4;
    }

    public boolean isMajor4Show() {
        return isMajor4Show;
    }

    public void setIsMajor4Show(boolean isMajor4Show) {
        this.isMajor4Show = isMajor4Show;
    }
}
