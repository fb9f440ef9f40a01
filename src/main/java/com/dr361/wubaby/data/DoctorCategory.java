/*
 * Holds only a name; toString returns it, or null when it is unset.
 */
package com.dr361.wubaby.data;

/**
 * 医生科室。ArrayAdapter 用 toString 显示它，所以返回科室名。
 */
public class DoctorCategory {

	private String name;

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
