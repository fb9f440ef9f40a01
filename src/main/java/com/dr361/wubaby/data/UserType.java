package com.dr361.wubaby.data;

/**
 * Numeric user type codes, declared as instance fields, so reading them needs an object.
 */
class UserType {

	public final int NORMAL_USER = 0;
	public final int DOCTOR      = 1;
}
