/*
 * Thin wrappers over android.util.Log that prefix each message with ">> "; the one-argument forms
 * use the tag "BLEN", and the two-argument forms take their own tag. Every method logs only when
 * SHOW_LOG is true, and because that constant is final and false, all calls currently write
 * nothing.
 */
package com.pellalia.blen.utils;

public class ILog {
	/**
	 * Setting this to true turns on every log call in the class at once.
	 */
	public static final boolean SHOW_LOG = false;
	public static final String TAG = "BLEN";

	public static void d(String msg) {
		if (SHOW_LOG) {
			android.util.Log.d(TAG, ">> " + msg);
		}
	}

	public static void d(String tag, String msg) {
		if (SHOW_LOG) {
			android.util.Log.d(tag, ">> " + msg);
		}
	}

	public static void w(String msg) {
		if (SHOW_LOG) {
			android.util.Log.w(TAG, ">> " + msg);
		}
	}

	public static void w(String tag, String msg) {
		if (SHOW_LOG) {
			android.util.Log.w(tag, ">> " + msg);
		}
	}

	public static void e(String msg) {
		if (SHOW_LOG) {
			android.util.Log.e(TAG, ">> " + msg);
		}
	}

	public static void e(String tag, String msg) {
		if (SHOW_LOG) {
			android.util.Log.e(tag, ">> " + msg);
		}
	}

	public static void i(String msg) {
		if (SHOW_LOG) {
			android.util.Log.i(TAG, ">> " + msg);
		}
	}

	public static void i(String tag, String msg) {
		if (SHOW_LOG) {
			android.util.Log.i(tag, ">> " + msg);
		}
	}

	public static void v(String msg) {
		if (SHOW_LOG) {
			android.util.Log.v(TAG, ">> " + msg);
		}
	}

	public static void v(String tag, String msg) {
		if (SHOW_LOG) {
			android.util.Log.v(tag, ">> " + msg);
		}
	}
}
