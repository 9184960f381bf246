/*
 * Follows the same single-ad cycle as AdManager: loadAd starts one request at a time, a show hands
 * the ad off and clears ad, and dismissal starts the next load. It differs in three ways: network
 * extras are added to each request, a show without its own callback falls back to adListener, and
 * earned rewards are forwarded to onRewardGranted. There is no async show and no timeout.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

/**
 * AdMob rewarded ads of one ad unit, with optional extras for mediation adapters. One ad is preloaded
 * at a time; each shown ad grants its reward once.
 */
public class AdmobRewardedAdManager extends AbstractAdManager {

	protected Activity activity;
	protected String adUnitId;
	/**
	 * Maps a mediation adapter class to its extras bundle; null means no extras are added.
	 */
	protected Map<Class<?>, Bundle> networkExtras;

	protected RewardedAd ad;
	protected boolean loading;

	protected AdCallback adListener;

	public AdmobRewardedAdManager(Activity activity, String adUnitId) {
		this(activity, adUnitId, null);
	}

	public AdmobRewardedAdManager(Activity activity, String adUnitId, Map<Class<?>, Bundle> networkExtras) {
		this.activity = activity;
		this.adUnitId = adUnitId;
		this.networkExtras = networkExtras;
		loadAd();
	}

	/**
	 * The listener hears the events of ads shown without a callback of their own.
	 */
	public void setAdListener(AdCallback listener) {
		adListener = listener;
	}

	@Override
	public boolean isAdReady() {
		return ad != null;
	}

	@Override
	public boolean loadAd() {
		if (ad != null || loading || activity == null || !isAdsEnabled()) {
			return false;
		}
		AdRequest.Builder builder = new AdRequest.Builder();
		if (networkExtras != null) {
			// The map is read on every load, so each request carries all of its current entries.
			for (Map.Entry<Class<?>, Bundle> extras : networkExtras.entrySet()) {
				builder.addNetworkExtrasBundle(extras.getKey(), extras.getValue());
			}
		}
		loading = true;
		RewardedAd.load(activity, adUnitId, builder.build(), new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(RewardedAd loadedAd) {
				loading = false;
				ad = loadedAd;
				AdmobRewardedAdManager.this.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				loading = false;
				// A failed load is reported to no listener, and no new request starts until the
				// next loadAd or show.
				ad = null;
			}
		});
		return true;
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback adCallback) {
		// An explicit callback takes precedence over adListener. When both are null, events are
		// simply not reported.
		final AdCallback callback = adCallback != null ? adCallback : adListener;
		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}
		if (!isAdReady() || activity == null) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
			loadAd();
			return false;
		}
		RewardedAd shownAd = ad;
		// Clearing ad before showing means the same ad is never shown twice and lets loadAd start
		// a new request.
		ad = null;
		shownAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				if (callback != null) {
					callback.onAdOpened(AdmobRewardedAdManager.this);
				}
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				if (callback != null) {
					callback.onAdClosed(AdmobRewardedAdManager.this);
				}
				loadAd();
			}
		});
		shownAd.show(activity, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem reward) {
				// The reward comes through its own listener, separate from the open and close
				// events, and goes to the same callback.
				if (callback != null) {
					callback.onRewardGranted(AdmobRewardedAdManager.this);
				}
			}
		});
		return true;
	}

	@Override
	public void onDestroy() {
		activity = null;
		ad = null;
		super.onDestroy();
	}

	@Override
	public String getNetworkName() {
		return "admob";
	}
}
