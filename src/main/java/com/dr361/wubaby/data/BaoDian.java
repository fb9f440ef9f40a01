/*
 * A read-only holder for one entry: its ids, its agency and author, its subject and content, and
 * its view count. It has neither setters nor a constructor taking values, so only reflection can
 * fill its fields.
 */
package com.dr361.wubaby.data;

/**
 * 宝典条目，DataTranslator.extractBaodianData 把它转成 qid 为 0 的 Question。
 */
public class BaoDian {

	private int     uid;
	private int     bid;
	private String  agency;
	private String  author;
	private String  subject;
	private String  content;
	private int     viewCnt;

	public int getUid() {
		return uid;
	}

	public int getBid() {
		return bid;
	}

	public String getAgency() {
		return agency;
	}

	public String getAuthor() {
		return author;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public int getViewCnt() {
		return viewCnt;
	}
}
