/*
 * Holds integer gender codes as instance constants: FEMALE 0, MALE 1.
 */
package com.dr361.wubaby.data;

class Gender {
	public final int FEMALE = 0;
	public final int MALE = 1;

	Gender() {
	};
}
