package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob SDK's own adapter class, named only as the key of a request's network extras.
 */
public final class AdMobAdapter {

	private AdMobAdapter() {
	}
}
