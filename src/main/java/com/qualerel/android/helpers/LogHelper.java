package com.qualerel.android.helpers;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; calls without a tag log under the app's default tag.
 */
public class LogHelper {
	/**
	 * The tests read this tag back through ShadowLog.
	 */
	private static final String TAG = "qualerel";

	public static void d(String msg) {
		// String.valueOf logs a null message as the text "null".
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
