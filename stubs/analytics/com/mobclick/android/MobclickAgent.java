/*
 * Stand-in for the MobclickAgent analytics SDK, which can't be had here. It records and sends
 * nothing; it only lets the screens that call it run.
 */
package com.mobclick.android;

import android.content.Context;

/**
 * All three methods have empty bodies and ignore their context.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
