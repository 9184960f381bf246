/*
 * A shared base in which isAdAvailable combines a subclass's readiness with an enable switch that
 * defaults to on. The lifecycle methods are empty hooks for subclasses to extend.
 */
package com.mobile.bizo.ads;

import com.mobile.bizo.common.Log;

/**
 * Base of the fullscreen ad managers of each network. Subclasses load and show; this class answers
 * whether an ad is available and gives the lifecycle hooks.
 */
public abstract class AbstractAdManager implements IAdManager {

	public abstract boolean isAdReady();

	public abstract boolean showFullscreenAd();

	/**
	 * Overridden where ads depend on the user's state, e.g. a purchase.
	 */
	protected boolean isAdsEnabled() {
		return true;
	}

	@Override
	public boolean isAdAvailable() {
		return isAdsEnabled() && isAdReady();
	}

	/**
	 * Called by subclasses once an ad has been loaded.
	 */
	protected void onAdLoaded() {
		// Subclasses that override this call super first, which keeps this log line for every
		// loaded ad.
		Log.d("AbstractAdManager", "ad loaded: " + getNetworkName());
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
