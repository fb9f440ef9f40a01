/*
 * String action names; UPDATE is defined as the same value as AVATAR.
 */
package com.dr361.wubaby.data;

class UserAction {

	public static final String REGIST = "Regist";
	public static final String LOGIN = "Login";
	public static final String SEARCH = "Search";
	public static final String AVATAR = "Avatar";
	public static final String FOLLOW = "Follow";
	public static final String UPDATE = AVATAR;
}
