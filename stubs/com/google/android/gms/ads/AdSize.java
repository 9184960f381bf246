package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) AdSize: the banner sizes the app names, in dp
 * (the smart banner takes the full width, at a plain banner's height).
 */
public final class AdSize {

	static final int FULL_WIDTH = -1;

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	/**
	 * Fixed 50 dp high, unlike the SDK's smart banner, sized by screen height.
	 */
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
