/*
 * Reads the default locale on every call, so a locale change shows up on the next call.
 */
package com.mobile.bizo.common;

import java.util.Locale;

public class LocaleHelper {

	/**
	 * The language code of the default locale, e.g. "en", the key suffix of localized config texts.
	 */
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
