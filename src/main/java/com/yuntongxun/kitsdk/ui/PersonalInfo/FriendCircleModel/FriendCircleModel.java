/*
 * Holds one feed post as plain fields with getters and setters: its text and type, a shared-link
 * preview, the upload day and month, a picture list, the uploader's model and type, a visibility
 * value, a friend flag, comments, and like and priority values. Almost every value is a String.
 * The two list fields start as empty ArrayLists, so their getters return a non-null list until a
 * setter replaces it. The setters store the given reference as is, so the model and its caller
 * share the same list or person object.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleModel;

import java.util.ArrayList;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.commentModel;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircleModel.personModel;

public class FriendCircleModel {
	private String id;   //资讯id
	private String content; //内容描述
	private String type;   // 资讯类型
	private String link_ID;  //分享链接资讯id
	
	private String link_Image; //分析连接图片地址
	private String link_Content;  // 分析链接内容
	private String link_Link;    //分析链接地址
	
	private String uploadDate_day;  // 上传时间的日
	private String uploadDate_month;// 上传时间的月
	
	/**
	 * Starts empty rather than null, so code can iterate or add to it before any setter runs.
	 */
	private ArrayList<String> picArray = new ArrayList<String>();// 图片数组
	private String uploaderType;  //用户类型
	private personModel uploaderModel ;  //上传用户模型
	private String admin ;     //资讯显示权限
	private String whetherFriend;// 是否是好友
	
	/**
	 * Starts empty like picArray, so a post with no comments yields a zero-size list.
	 */
	private ArrayList<commentModel> commentsList = new ArrayList<commentModel>();  //评论列表
	/**
	 * Kept as a String like the other counters, so callers must parse it before doing arithmetic.
	 */
	private String likes;
	private String alreadyLiked;
	private String priority;
	
	
	
	public String getUploadDate_day() {
		return uploadDate_day;
	}

	public void setUploadDate_day(String uploadDate_day) {
		this.uploadDate_day = uploadDate_day;
	}

	public String getUploadDate_month() {
		return uploadDate_month;
	}

	public void setUploadDate_month(String uploadDate_month) {
		this.uploadDate_month = uploadDate_month;
	}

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

	public void setLink_ID(String link_id) {
		link_ID = link_id;
	}

	public String getLink_Image() {
		return link_Image;
	}

	public void setLink_Image(String link_image) {
		link_Image = link_image;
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

	public void setLink_Link(String link_link) {
		link_Link = link_link;
	}

	/**
	 * Returns the live list, so adding to the result changes this model directly.
	 */
	public ArrayList<String> getPicArray() {
		return picArray;
	}

	/**
	 * Replaces the list reference; passing null removes the empty default, and the getter will
	 * then return null.
	 */
	public void setPicArray(ArrayList<String> list) {
		this.picArray = list;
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

	public void setUploaderModel(personModel model) {
		this.uploaderModel = model;
	}

	public ArrayList<commentModel> getCommentsList() {
		return commentsList;
	}

	/**
	 * Same as setPicArray: the given list is stored and shared, not copied, and null replaces the
	 * empty default.
	 */
	public void setCommentsList(ArrayList<commentModel> list) {
		this.commentsList = list;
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
