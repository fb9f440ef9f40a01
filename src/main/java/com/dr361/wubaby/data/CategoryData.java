/*
 * Holds one parent Category with its child Categories in insertion order. getChildren returns the
 * live list, so changes made through it also change this holder.
 */
package com.dr361.wubaby.data;

import java.util.ArrayList;

//子类记录在 children里 父类记录在cat里
public class CategoryData {
	private ArrayList<Category> children = new ArrayList<Category>();
	private Category cat;

	public void setCat(Category c)
	{
		cat = c;
	}
	public Category getCat()
	{
		return cat;
	}
	public void addChild(Category child)
	{
		children.add(child);
	}
	public Category getChild(int i)
	{
		// Throws IndexOutOfBoundsException when i is negative or not below the number of children
		// added.
		return children.get(i);
	}
	public ArrayList<Category> getChildren()
	{
		return children;
	}
}
