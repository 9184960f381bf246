package com.applovin.mediation;

/**
 * Stand-in for the AdMob mediation adapter for AppLovin, named only as the key of a request's network
 * extras.
 */
public final class ApplovinAdapter {

	private ApplovinAdapter() {
	}
}
