/*
 * Static pass-through logger: each method hands tag, message and throwable unchanged to the
 * android.util.Log method of the same level, so the library logs through this one class and there
 * is no verbose level here.
 */
package com.mobile.bizo.common;

/**
 * The library's logger: writes to android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
