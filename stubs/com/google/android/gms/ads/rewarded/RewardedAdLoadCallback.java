package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) rewarded-ad load callback.
 */
public abstract class RewardedAdLoadCallback {

	public void onAdLoaded(RewardedAd ad) {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}
