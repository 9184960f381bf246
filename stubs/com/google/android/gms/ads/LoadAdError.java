package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) LoadAdError. The stand-in network never fails to load,
 * so nothing creates one; it exists for the listeners' signatures.
 */
public class LoadAdError {

	private LoadAdError() {
	}
}
