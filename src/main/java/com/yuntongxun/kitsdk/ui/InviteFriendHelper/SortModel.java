/*
 * Holds one contact row for the invite-friend list. Every field is private and reached through a
 * plain getter and setter with no checks, so a field stays null until it is set. PinyinComparator
 * orders rows by sortLetters. isInvite is a primitive boolean that starts as false, while isFriend
 * is kept as a String.
 */
package com.yuntongxun.kitsdk.ui.InviteFriendHelper;

public class SortModel {

	private String ID;
	private String name;
	private String nickName;
	/**
	 * PinyinComparator calls equals on this value, so every row must have it set before the list
	 * is sorted.
	 */
	private String sortLetters;
	private String role;
	private String workingPlace;
	/**
	 * The getter is getIsInvite, not the usual isIsInvite form for a boolean.
	 */
	private boolean isInvite;
	private String phone;
	private String direction;
	private String fatherDirection;
	private String childrenDirection;
	private String headPic;
	/**
	 * Stored as a String, unlike isInvite, and this class never reads or checks its value.
	 */
	private String isFriend;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean getIsInvite() {

		return isInvite;
	}

	public void setIsInvite(boolean isInvite) {
		this.isInvite = isInvite;
	}

	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getName() {
		return name;
	}
	public void setName(String name){

		this.name = name;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String NickName) {

		this.nickName = NickName;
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

	public String getFatherDirection() {
		return fatherDirection;
	}
	public void setFatherDirection(String fatherdirection) {
		this.fatherDirection = fatherdirection;
	}

	public String getChildrenDirection() {
		return childrenDirection;
	}
	public void setChildrenDirection(String childrendirection) {

		this.childrenDirection = childrendirection;
	}

	public String getHeadPic(){ return headPic;}
	public void setHeadPic(String headpic){ this.headPic = headpic;}

	public String getIsFriend(){return isFriend;}
	public void setIsFriend(String isfriend){this.isFriend = isfriend;}
}
