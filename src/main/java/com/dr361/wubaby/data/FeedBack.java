/*
 * A mutable holder with a single field; set the content before it is submitted.
 */
package com.dr361.wubaby.data;

/**
 * 用户反馈的内容，由 DataTranslator.createFeedbackPara 提交。
 */
public class FeedBack {

	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
