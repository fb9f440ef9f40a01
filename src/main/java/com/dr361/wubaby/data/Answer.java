/*
 * A read-only holder for one answer: its author's id, name, type and gender, the text, the
 * dateline and the best-answer flag. It has no constructor arguments or setters, so its fields
 * keep their defaults unless they are set by reflection.
 */
package com.dr361.wubaby.data;

/**
 * 问题的一条回复。isBest 为 1 是最佳答案，userType 为 1 是医生的回复，userGender 为 1 是男性。
 */
public class Answer {

	private int     aid;
	private int     uid;
	private String  username;
	private String  content;
	private String  dateline;
	private int     isBest;
	private int     userType;
	private int     userGender;

	public int getAid() {
		return aid;
	}

	public int getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getContent() {
		return content;
	}

	public String getDateline() {
		return dateline;
	}

	public int getIsBest() {
		return isBest;
	}

	public int getUserType() {
		return userType;
	}

	public int getUserGender() {
		return userGender;
	}
}
