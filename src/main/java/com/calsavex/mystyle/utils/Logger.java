package com.calsavex.mystyle.utils;

import android.util.Log;

/**
 * Log wrapper of the app.
 */
public final class Logger {

	private Logger() {
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
