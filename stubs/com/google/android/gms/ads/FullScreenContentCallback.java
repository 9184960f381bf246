package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) FullScreenContentCallback: the fullscreen ad's
 * shown and dismissed events, empty by default.
 */
public abstract class FullScreenContentCallback {

	public void onAdShowedFullScreenContent() {
	}

	public void onAdDismissedFullScreenContent() {
	}
}
