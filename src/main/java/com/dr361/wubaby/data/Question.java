/*
 * Serializable holder for one question record: its subject and text, the author and target ids,
 * categories, counters and link. Each field is exposed through a plain getter and setter that
 * checks nothing.
 */
package com.dr361.wubaby.data;

import java.io.Serializable;

public class Question implements Serializable{
	
	/**
	 * Fixed explicitly, so recompiling does not change the computed id and break reading of
	 * objects serialized earlier while the fields stay compatible.
	 */
	private static final long serialVersionUID = 8790754079151385185L;
	/**
	 * Unset int fields read as 0 and String fields as null.
	 */
	private String subject;
	private String  content;
	private int     uid;
	private int     qid;
	private String  username;
	private String  password;
	private int     to_uid;
	private int     to_type;
	private int     anonymous;
	private String  time_limit;
	private String  dateline;
	private int     category_id;
	private String  dr_category1;
	private String  dr_category2;
	private String  dr_category3;
	/**
	 * viewCnt and replyCnt are plain values set by callers; nothing here increments them.
	 */
	private int     viewCnt;
	private int     replyCnt;
	private int     bid;
	private String  URL;
	
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}


	/**
	 * The accessor pair named Cotent reads and writes the content field.
	 */
	public void setCotent(String content) {
		this.content = content;
	}


	public String getCotent() {
		return content;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}


	public int getUid() {
		return uid;
	}


	public void setQid(int qid) {
		this.qid = qid;
	}


	public int getQid() {
		return qid;
	}


	public void setUsername(String username) {
		this.username = username;
	}


	public String getUsername() {
		return username;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public String getPassword() {
		return password;
	}


	public void setTo_uid(int to_uid) {
		this.to_uid = to_uid;
	}


	public int getTo_uid() {
		return to_uid;
	}


	public void setTo_type(int to_type) {
		this.to_type = to_type;
	}


	public int getTo_type() {
		return to_type;
	}


	public void setAnonymous(int anonymous) {
		this.anonymous = anonymous;
	}


	public int getAnonymous() {
		return anonymous;
	}


	public void setTime_limit(String time_limit) {
		this.time_limit = time_limit;
	}


	public String getTime_limit() {
		return time_limit;
	}


	public void setDateline(String dateline) {
		this.dateline = dateline;
	}


	public String getDateline() {
		return dateline;
	}


	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}


	public int getCategory_id() {
		return category_id;
	}


	public void setDr_category1(String dr_category1) {
		this.dr_category1 = dr_category1;
	}


	public String getDr_category1() {
		return dr_category1;
	}


	public void setDr_category2(String dr_category2) {
		this.dr_category2 = dr_category2;
	}


	public String getDr_category2() {
		return dr_category2;
	}


	public void setDr_category3(String dr_category3) {
		this.dr_category3 = dr_category3;
	}


	public String getDr_category3() {
		return dr_category3;
	}


	public void setViewCnt(int viewCnt) {
		this.viewCnt = viewCnt;
	}


	public int getViewCnt() {
		return viewCnt;
	}


	public void setReplyCnt(int replyCnt) {
		this.replyCnt = replyCnt;
	}


	public int getReplyCnt() {
		return replyCnt;
	}


	public void setBid(int bid) {
		this.bid = bid;
	}


	public int getBid() {
		return bid;
	}


	/**
	 * setUrl and getUrl use the field named URL.
	 */
	public void setUrl(String url) {
		this.URL = url;
	}


	public String getUrl() {
		return URL;
	}

	
}
