/*
 * A read-only node of the two-level category tree. A child links to its parent through parentid,
 * and that link is what groups the children under a level-one category.
 */
package com.dr361.wubaby.data;

/**
 * 问答与宝典的分类。level 1 的分类 parentid 为 0，level 2 的分类挂在其 parentid 之下。
 */
public class Category {

	private int     categoryID;
	private String  name;
	private int     parentid;
	private int     level;

	public int getCategoryID() {
		return categoryID;
	}

	public String getName() {
		return name;
	}

	public int getParentid() {
		return parentid;
	}

	public int getLevel() {
		return level;
	}
}
