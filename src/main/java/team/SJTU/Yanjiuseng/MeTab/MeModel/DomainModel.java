/*
 * Plain holder for major5 and major4, each with a display string and an ID string, plus the
 * isMajor4Show flag. Its getters and setters only read and write the fields, with no checks or
 * defaults beyond Java's null and false.
 */
package team.SJTU.Yanjiuseng.MeTab.MeModel;

public class DomainModel {
    private String major5;
    private String major5_ID;
    private String major4;
    private String major4_ID;
    private boolean isMajor4Show;


    public String getMajor5() {
        return this.major5;
    }

    public void setMajor5(String major5) {
        this.major5 = major5;
    }

    public String getMajor4() {
        return this.major4;
    }

    public void setMajor4(String major4) {
        this.major4 = major4;
    }

    public boolean isMajor4Show() {
        return this.isMajor4Show;
    }

    public void setIsMajor4Show(boolean isMajor4Show) {
        this.isMajor4Show = isMajor4Show;
    }

    public String getMajor5_ID() {
        return this.major5_ID;
    }

    public void setMajor5_ID(String major5_ID) {
        this.major5_ID = major5_ID;
    }

    public String getMajor4_ID() {
        return this.major4_ID;
    }

    public void setMajor4_ID(String major4_ID) {
        this.major4_ID = major4_ID;
    }
}
