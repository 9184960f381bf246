package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) AdSize: the banner sizes the app names.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
