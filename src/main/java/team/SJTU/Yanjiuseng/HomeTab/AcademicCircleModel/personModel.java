/*
 * Holds one user's profile as plain strings, stored and returned unchanged; nothing is parsed,
 * checked or given a default, so unset fields stay null.
 */
package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel;

/**
 * One person as the server describes an uploader, commenter or replied-to user; every value is kept
 * as the String it was set to.
 */
public class personModel {
  /**
   * Only ID, name, phone and nickname have getters; the other fields can be set but are not read
   * back through this class.
   */
  private String ID;
  private String name;
  private String phone;
  private String sex;
  private String cityFather;
  private String city;
  private String cityID;
  private String role;
  private String workingPlace;
  private String nickname;
  private String mail;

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

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setSex(String sex) {
    this.sex = sex;
  }

  public void setCityFather(String cityFather) {
    this.cityFather = cityFather;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setCityID(String cityID) {
    this.cityID = cityID;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public void setWorkingPlace(String workingPlace) {
    this.workingPlace = workingPlace;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setMail(String mail) {
    this.mail = mail;
  }
}
