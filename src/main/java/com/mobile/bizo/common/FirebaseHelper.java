/*
 * Both getters read RemoteConfigValues by key and fall back to the default only when the key has
 * no value; context is unused.
 */
package com.mobile.bizo.common;

import android.content.Context;

import standin.remoteconfig.RemoteConfigValues;

/**
 * Remote config values by key, with the caller's default for a key that has no value.
 */
public class FirebaseHelper {

	public static boolean getFCMBoolean(Context context, String key, Boolean defaultValue) {
		String value = RemoteConfigValues.get(key);
		// Trimmed, then parsed ignoring case: " TRUE " is true and any other text is false.
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	public static String getFCMString(Context context, String key, String defaultValue) {
		String value = RemoteConfigValues.get(key);
		return value != null ? value : defaultValue;
	}
}
