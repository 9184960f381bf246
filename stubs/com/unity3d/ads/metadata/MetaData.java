package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Unity Ads SDK MetaData (consent and privacy flags): it keeps the values it is given;
 * commit sends them nowhere.
 */
public class MetaData {

	private final Map<String, Object> entries = new HashMap<>();

	public MetaData(Context context) {
	}

	public boolean set(String key, Object value) {
		entries.put(key, value);
		return true;
	}

	public void commit() {
	}
}
