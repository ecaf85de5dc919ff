/*
 * Holds one contact-list entry as a set of mutable fields, each read and written through a plain
 * getter and setter with no checks, so any value, including null, is stored exactly as given.
 */
package team.SJTU.Yanjiuseng.MessageTab.ContactsList.LayoutHelper;

/**
 * Pojo for contact needs
 */

public class SortModel {

    private String phone;//电话
    private String name;//显示的名字
    /**
     * Nothing in this class derives this from name, so it stays null until setSortLetters is
     * called.
     */
    private String sortLetters;  //显示首字母
    private String role;  //角色
    private String workingPlace;    //所在单位
    private String ID;//编号
    private String headPic;
    /**
     * Kept as a String rather than a boolean, so callers compare text values; it is null until
     * set.
     */
    private String isFriend;
    private String direction;
    private String fatherDirection;
    private String childrenDirection;
    /**
     * The count is kept as a String and is independent of redDotShow; setting one never updates
     * the other.
     */
    private String redDotCnt;
    /**
     * Starts as an empty string rather than null, so getRedDot can be used in string operations
     * before setRedDotShow is ever called.
     */
    private String redDotShow = "";
    private String nickName;
    /**
     * Starts at 0 and accepts any int; no range is enforced here.
     */
    private int whichClicked = 0;
    /**
     * A boxed Boolean set to false at first; because setIsFake accepts null, code that unboxes
     * getIsFake into a boolean throws NullPointerException if null was stored.
     */
    private Boolean isFake = false;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }


    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getWorkingPlace() {
        return workingPlace;
    }

    public void setWorkingPlace(String workingPlace) {
        this.workingPlace = workingPlace;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Boolean getIsFake() {
        return isFake;
    }

    public void setIsFake(Boolean isFake) {
        this.isFake = isFake;
    }

    public String getFatherDirection() {
        return fatherDirection;
    }

    public void setFatherDirection(String fatherDirection) {
        this.fatherDirection = fatherDirection;
    }

    public String getChildrenDirection() {
        return childrenDirection;
    }

    public void setChildrenDirection(String childrenDirection) {
        this.childrenDirection = childrenDirection;
    }

    public String getRedDotCnt() {
        return redDotCnt;
    }

    public void setRedDotCnt(String redDotCnt) {
        this.redDotCnt = redDotCnt;
    }

    /**
     * Returns redDotShow, not redDotCnt; this getter pairs with setRedDotShow despite its shorter
     * name.
     */
    public String getRedDot() {
        return redDotShow;
    }

    public void setRedDotShow(String redDotShow) {
        this.redDotShow = redDotShow;
    }


    public int getWhichClicked() {
        return whichClicked;
    }

    public void setWhichClicked(int whichClicked) {
        this.whichClicked = whichClicked;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public String getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(String isFriend) {
        this.isFriend = isFriend;
    }
}
