package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) AdListener: the banner events, empty by default.
 */
public abstract class AdListener {

	public void onAdClicked() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdImpression() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
