/*
 * Plain data holder with no checks or parsing: every field except picArray and isFake starts null
 * and returns exactly the value last set. Counts such as likeNum stay text like "12", and callers
 * must parse them.
 */
package team.SJTU.Yanjiuseng.MessageTab.Topic;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;

/**
 * One topic or one comment floor of a topic. A topic fills title, picArray and commentsNum; a floor
 * fills layer, commentLayer, likeNum, isLike and isDelete. Values are kept as the Strings set.
 */
public class TopicModel {
  private String id;
  /**
   * The uploader is shared by reference and stays null until setUploader is called.
   */
  private personModel uploader;
  private String title;
  private String content;
  /**
   * Starts as an empty list, so a topic with no pictures gives an empty list rather than null,
   * unless setPicArray(null) is called.
   */
  private ArrayList<String> picArray = new ArrayList<String>();
  private String time;
  /**
   * Comment count as text; nothing here keeps it in step with any list of comments.
   */
  private String commentsNum;
  private String anonymous;
  private String layer;
  private String commentLayer;
  private String likeNum;
  private String isLike;
  private String isDelete;
  private String share;
  /** True for the placeholder row a list shows when it has nothing to show. */
  private boolean isFake = false;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public personModel getUploader() {
    return uploader;
  }

  public void setUploader(personModel uploader) {
    this.uploader = uploader;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public ArrayList<String> getPicArray() {
    // Returns the live list, so a caller adding to it changes this model.
    return picArray;
  }

  public void setPicArray(ArrayList<String> picArray) {
    // Stores the given list itself, not a copy, replacing the default empty one.
    this.picArray = picArray;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public String getCommentsNum() {
    return commentsNum;
  }

  public void setCommentsNum(String commentsNum) {
    this.commentsNum = commentsNum;
  }

  public String getAnonymous() {
    return anonymous;
  }

  public void setAnonymous(String anonymous) {
    this.anonymous = anonymous;
  }

  public String getLayer() {
    return layer;
  }

  public void setLayer(String layer) {
    this.layer = layer;
  }

  public String getCommentLayer() {
    return commentLayer;
  }

  public void setCommentLayer(String commentLayer) {
    this.commentLayer = commentLayer;
  }

  public String getLikeNum() {
    return likeNum;
  }

  public void setLikeNum(String likeNum) {
    this.likeNum = likeNum;
  }

  public String getIsLike() {
    return isLike;
  }

  public void setIsLike(String isLike) {
    this.isLike = isLike;
  }

  public void setIsDelete(String isDelete) {
    this.isDelete = isDelete;
  }

  public String getShare() {
    return share;
  }

  public void setShare(String share) {
    this.share = share;
  }

  /**
   * False unless setIsFake(true) was called, since the field starts false.
   */
  public boolean getIsFake() {
    return isFake;
  }

  public void setIsFake(boolean isFake) {
    this.isFake = isFake;
  }
}
