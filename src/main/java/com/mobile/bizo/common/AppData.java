/*
 * Holds the id, text, kind of target and URL of an advertised app, plus how its ad is shown.
 * adType defaults to WINDOW, the only kind AppLibraryActivity.loadAd keeps for its own ads.
 */
package com.mobile.bizo.common;

/**
 * One of the maker's apps advertised by the library's own ads.
 */
public class AppData {

	/** What the ad opens. */
	public enum Type {
		MARKET
	}

	/** How the ad is shown: a window of its own, a full-image banner, or a banner with text. */
	public enum AdType {
		WINDOW, BANNERFULL, BANNERTEXT
	}

	protected final int id;
	protected final String text;
	protected final Type type;
	protected final String url;
	protected AdType adType = AdType.WINDOW;

	public AppData(int id, String text, Type type, String url) {
		this.id = id;
		this.text = text;
		this.type = type;
		this.url = url;
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}
}
