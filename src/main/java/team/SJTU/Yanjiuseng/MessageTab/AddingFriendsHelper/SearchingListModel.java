/*
 * Carries one person's profile as eleven String fields, each starting as null and reachable only
 * through a getter and setter that store and return the value unchanged, with no checks or
 * conversion. Apart from followState, its fields match the ones MessageFragment sets on SortModel
 * for each contact.
 */
package team.SJTU.Yanjiuseng.MessageTab.AddingFriendsHelper;

/**
 * Pojo for a person found when adding friends
 */
public class SearchingListModel {

    private String ID;
    private String phone;
    private String name;
    private String nickName;
    private String role;
    private String workingPlace;
    /**
     * Three separate direction strings; the same-named SortModel fields that MessageFragment fills
     * hold the first parent name, the space-joined parent names and the "#"-closed child groups,
     * but nothing here enforces a format.
     */
    private String direction;
    private String fatherDirection;
    private String childrenDirection;
    private String followState;
    private String headPic;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public String getFollowState() {
        return followState;
    }

    public void setFollowState(String followState) {
        this.followState = followState;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }
}
