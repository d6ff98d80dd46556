/*
 * Level-filtered static logging to the Android log; every method compares the one shared level
 * with its own threshold before writing.
 */
package com.ralbenex.mp;

import android.util.Log;

/**
 * The program's log, written to the Android log. level says how much is written: 0 errors only,
 * 1 adds warnings, 2 adds info (the default), 3 adds debug. NeutronMPAssets also reads level 3 as
 * "rewrite every asset on each start".
 */
public final class Logger {
	public static final int ERROR = 0;
	public static final int WARN = 1;
	public static final int INFO = 2;
	public static final int DEBUG = 3;

	/**
	 * A level below 0 silences even errors; any value above 3 acts like 3.
	 */
	public static int level = INFO;

	private Logger() {
	}

	public static void error(String tag, String message) {
		// String.valueOf writes a null message as the text "null" rather than passing null to Log.
		if (level >= ERROR) Log.e(tag, String.valueOf(message));
	}

	public static void warn(String tag, String message) {
		if (level >= WARN) Log.w(tag, String.valueOf(message));
	}

	public static void info(String tag, String message) {
		if (level >= INFO) Log.i(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		if (level >= DEBUG) Log.d(tag, String.valueOf(message));
	}
}
