/*
 * Static helpers that walk the managers in argument order and skip null entries.
 */
package com.mobile.bizo.ads;

/**
 * Picks an ad from several managers, in the order given.
 */
public class AdHelper {

	/**
	 * Asks each manager in turn to show an ad and stops at the first that does. A manager that can't
	 * tells the callback why (and starts loading its next ad). Returns whether an ad was shown.
	 */
	public static boolean showFirstAvailableAd(AdCallback callback, IAdManager... managers) {
		for (IAdManager manager : managers) {
			// showFullscreenAd(callback) runs on each manager in turn, so the callback may hear a
			// failure from every earlier manager before one succeeds.
			if (manager != null && manager.showFullscreenAd(callback)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first manager with an ad ready to show, or null.
	 */
	public static IAdManager getFirstAvailableAd(IAdManager... managers) {
		for (IAdManager manager : managers) {
			if (manager != null && manager.isAdAvailable()) {
				return manager;
			}
		}
		// Also null when no managers are passed at all.
		return null;
	}
}
