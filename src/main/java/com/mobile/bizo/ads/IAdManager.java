/*
 * Contract each ad source meets: start a load, check readiness, show with the outcome sent to a
 * callback, and give a network name for logs.
 */
package com.mobile.bizo.ads;

/**
 * A source of fullscreen ads. AdHelper tries several in turn.
 */
public interface IAdManager {

	/**
	 * Starts loading an ad; false when no load was started.
	 */
	boolean loadAd();

	/**
	 * True when an ad is loaded and ads are enabled, so showFullscreenAd would show one.
	 */
	boolean isAdAvailable();

	/**
	 * Shows an ad and returns true, or tells the callback why not and returns false.
	 */
	boolean showFullscreenAd(AdCallback callback);

	String getNetworkName();
}
