/*
 * Holds two major strings and a flag for showing major4, with plain accessors; the flag defaults
 * to false until setIsMajor4Show runs.
 */
package com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleModel;

public class ResearchModel {
	private String major4;
	private String major5;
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
