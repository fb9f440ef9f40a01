/*
 * Handles uncaught exceptions reported through the stat API's handler interface by printing the
 * throwable's stack trace.
 */
package com.dr361.wubaby;

import com.calnera.api.stat.IUncaughtExceptionHandler;

public class CustomExceptionHandler implements IUncaughtExceptionHandler {

	@Override
	public void doUncaughtException(Thread thread, Throwable throwable) {
		throwable.printStackTrace();
	}

}
