/*
 * Appends timestamped lines to one preferences string, trims it to the newest maxLines lines and
 * saves it after every call.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A log of the app's latest events kept in SharedPreferences, so it outlives the process (e.g.
 * for crash reports). Only the newest maxLines lines are kept.
 */
public class LoggerSP {

	protected static final String LOG_KEY = "log";

	protected final SharedPreferences preferences;
	protected final int maxLines;

	public LoggerSP(Context context, String prefsName, int maxLines) {
		this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		this.maxLines = maxLines;
	}

	public synchronized void log(String message) {
		// A fixed US-locale pattern with milliseconds makes the lines read the same on every
		// device.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message;
		String log = preferences.getString(LOG_KEY, "");
		log = log.isEmpty() ? line : log + "\n" + line;
		// The limit -1 keeps empty trailing entries. A message with its own newlines counts as
		// several lines, so one stack trace can push many older lines out.
		String[] lines = log.split("\n", -1);
		if (lines.length > maxLines) {
			log = TextUtils.join("\n", Arrays.copyOfRange(lines, lines.length - maxLines, lines.length));
		}
		preferences.edit().putString(LOG_KEY, log).apply();
	}

	public void log(Throwable t) {
		log(Util.stackTraceToString(t));
	}
}
