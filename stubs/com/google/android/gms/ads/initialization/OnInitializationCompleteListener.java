package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) initialization listener.
 */
public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus status);
}
