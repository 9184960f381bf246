/*
 * Extends AppData with a bundled drawable id, fixed at construction, and a default text that stays
 * null until setDefaultText is called.
 */
package com.mobile.bizo.common;

/**
 * An ad bundled with the app (drawable and default text), shown until downloaded ads are available.
 */
public class DefaultAppData extends AppData {

	protected final int imageResId;
	protected String defaultText;

	public DefaultAppData(int id, String text, Type type, String url, int imageResId) {
		super(id, text, type, url);
		this.imageResId = imageResId;
	}

	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}
}
