/*
 * Holds one academic-circle post as a mutable bean. Every scalar value, including counts such as
 * likes and flags such as alreadyLiked, is kept as a String, so any parsing or comparison happens
 * in the callers. The two lists start empty, and the getters hand out the same list objects the
 * model holds, so adding pictures or comments through a getter changes this model. No field is
 * checked or derived from another, and each setter just overwrites one field.
 */
package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel;

import java.util.ArrayList;

public class AcademicModel {
  private String id;
  private String content;
  private String type;
  /**
   * The four link_ fields are separate strings; nothing here requires them to be set together or
   * checks that they are.
   */
  private String link_ID;
  private String link_Image;
  private String link_Content;
  private String link_Link;
  /**
   * Starts as an empty list, so getPicArray returns a list to iterate or add to before any setter
   * runs; only setPicArray(null) can make it null.
   */
  private ArrayList<String> picArray = new ArrayList<>();
  private String uploadTime;
  private String uploaderType;
  private String admin;
  private personModel uploaderModel;
  private ArrayList<commentModel> commentsList = new ArrayList<>();
  private String likes;
  private String priority;
  private String whetherFriend;

  private String alreadyLiked;



  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getLink_ID() {
    return link_ID;
  }

  public void setLink_ID(String link_ID) {
    this.link_ID = link_ID;
  }

  public String getLink_Image() {
    return link_Image;
  }

  public void setLink_Image(String link_Image) {
    this.link_Image = link_Image;
  }

  public String getLink_Content() {
    return link_Content;
  }

  public void setLink_Content(String link_Content) {
    this.link_Content = link_Content;
  }

  public String getLink_Link() {
    return link_Link;
  }

  public void setLink_Link(String link_Link) {
    this.link_Link = link_Link;
  }

  public ArrayList<String> getPicArray() {
    return picArray;
  }

  /**
   * Stores the caller's list itself, so later changes the caller makes to that list show up in
   * this model.
   */
  public void setPicArray(ArrayList<String> picArray) {
    this.picArray = picArray;
  }

  public String getUploadTime() {
    return uploadTime;
  }

  public void setUploadTime(String uploadTime) {
    this.uploadTime = uploadTime;
  }

  public String getUploaderType() {
    return uploaderType;
  }

  public void setUploaderType(String uploaderType) {
    this.uploaderType = uploaderType;
  }

  public String getAdmin() {
    return admin;
  }

  public void setAdmin(String admin) {
    this.admin = admin;
  }

  public personModel getUploaderModel() {
    return uploaderModel;
  }

  public void setUploaderModel(personModel uploaderModel) {
    this.uploaderModel = uploaderModel;
  }

  public ArrayList<commentModel> getCommentsList() {
    return commentsList;
  }

  public void setCommentsList(ArrayList<commentModel> commentsList) {
    this.commentsList = commentsList;
  }

  public String getLikes() {
    return likes;
  }

  public void setLikes(String likes) {
    this.likes = likes;
  }

  public String getAlreadyLiked() {
    return alreadyLiked;
  }

  public void setAlreadyLiked(String alreadyLiked) {
    this.alreadyLiked = alreadyLiked;
  }

  public String getPriority() {
    return priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public String getWhetherFriend() {
    return whetherFriend;
  }

  public void setWhetherFriend(String whetherFriend) {
    this.whetherFriend = whetherFriend;
  }
}
