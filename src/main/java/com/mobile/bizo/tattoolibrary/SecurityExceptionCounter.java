/*
 * Keeps a persistent count of security exceptions in a private SharedPreferences file; the count
 * reads as 0 until something has been stored.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurityExceptionCounter {
	private static final String PREFS_NAME = "DocumentLoadingPreferences";
	private static final String KEY_SECURITY_EXCEPTIONS = "securityExceptionOccurrences";
	
	public static int getSecurityExceptionCount(Context context) {
		return getPreferences(context).getInt(KEY_SECURITY_EXCEPTIONS, 0);
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the count, then writes it back plus one. commit writes synchronously, so the new count
	 * is on disk when the method returns.
	 */
	public static void incrementSecurityExceptionCount(Context context) {
		int securityExceptions = getSecurityExceptionCount(context) + 1;
		getPreferences(context).edit().putInt(KEY_SECURITY_EXCEPTIONS, securityExceptions).commit();
	}
}
