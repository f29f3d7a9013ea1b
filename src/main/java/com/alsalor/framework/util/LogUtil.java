/*
 * Sends debug output to Log.d under a tag, formatting with String.format when arguments are given.
 * Nothing is written while LOG_ENABLE is false, and throwables go to printStackTrace.
 */
package com.alsalor.framework.util;

import android.util.Log;

public class LogUtil {

	public static boolean DEBUG = false;

	public static boolean LOG_ENABLE = true;

	public static boolean LOG_CATCH_ENABLE = false;

	private static final String TAG = "Log";

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, String msg) {
		if (LOG_ENABLE) {
			Log.d(tag, msg);
		}
	}

	public static void log(String format, Object... args) {
		log(TAG, format, args);
	}

	public static void log(String tag, String format, Object... args) {
		if (LOG_ENABLE) {
			Log.d(tag, String.format(format, args));
		}
	}

	public static void log(Throwable e) {
		if (LOG_ENABLE) {
			e.printStackTrace();
		}
	}

}
