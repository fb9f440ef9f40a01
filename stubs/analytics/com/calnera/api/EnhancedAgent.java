/*
 * Stand-in for the EnhancedAgent analytics and crash SDK, which can't be had here. It records and
 * sends nothing. It only routes an uncaught exception: to the handler given to
 * registerForCrashHandler, or while none is given, to the context given to init when that context
 * is an IUncaughtExceptionHandler.
 */
package com.calnera.api;

import android.content.Context;

import com.calnera.api.stat.IUncaughtExceptionHandler;

/**
 * crashHandler is read only when a crash comes, so registering before or after init both take
 * effect.
 */
public class EnhancedAgent {

	private static IUncaughtExceptionHandler crashHandler = null;

	public static void init(Context context) {
		final IUncaughtExceptionHandler first = context instanceof IUncaughtExceptionHandler
				? (IUncaughtExceptionHandler) context : null;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				IUncaughtExceptionHandler handler = crashHandler != null ? crashHandler : first;
				if (handler != null) {
					handler.doUncaughtException(thread, throwable);
				}
			}
		});
	}

	public static void registerForCrashHandler(IUncaughtExceptionHandler handler) {
		crashHandler = handler;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
