/*
 * Keeps at most one loaded interstitial in ad, and uses loading to mark a request in flight so
 * that loadAd never starts a second one. showFullscreenAd hands the ad off, clearing the field
 * before showing it, and starts the next load once the ad is dismissed. showFullscreenAdAsync
 * parks a callback and a timeout on the main-thread handler. Whichever comes first of load,
 * failure or timeout claims the callback through takeAsyncCallback, which also cancels the
 * timeout, so only one outcome is ever reported.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * AdMob interstitials of one ad unit. One ad is preloaded at a time: on construction, after each show
 * and when a show finds none ready.
 */
public class AdManager extends AbstractAdManager {

	/**
	 * The outcome of showFullscreenAdAsync. onAdLoaded returns true when it took care of the loaded ad
	 * itself; otherwise the manager shows it.
	 */
	public interface AdmobCallback {
		boolean onAdLoaded(IAdManager manager);

		void onAdFailedToLoad(IAdManager manager);

		void onAdsDisabled(IAdManager manager);

		void onTimeoutReached(IAdManager manager);
	}

	protected Activity activity;
	protected String adUnitId;

	protected InterstitialAd ad;
	protected boolean loading;

	/**
	 * The async timeout is posted on the main thread, and the same handler removes it again.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected AdmobCallback asyncCallback;
	protected Runnable timeout;

	public AdManager(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
		loadAd();
	}

	@Override
	public boolean isAdReady() {
		return ad != null;
	}

	@Override
	public boolean loadAd() {
		// After onDestroy the activity is null, so no further loads start.
		if (ad != null || loading || activity == null || !isAdsEnabled()) {
			return false;
		}
		loading = true;
		InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd loadedAd) {
				loading = false;
				ad = loadedAd;
				// Calls the overridable hook, which hands the new ad to any pending async
				// callback.
				AdManager.this.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				loading = false;
				ad = null;
				// A failed load ends any pending async wait with a failure. With no wait pending
				// the failure goes unreported, and no retry starts here.
				AdmobCallback callback = takeAsyncCallback();
				if (callback != null) {
					callback.onAdFailedToLoad(AdManager.this);
				}
			}
		});
		return true;
	}

	@Override
	protected void onAdLoaded() {
		super.onAdLoaded();
		AdmobCallback callback = takeAsyncCallback();
		if (callback != null && !callback.onAdLoaded(this)) {
			showFullscreenAd();
		}
	}

	/**
	 * Shows an ad as soon as one is loaded, waiting at most timeoutMillis for it. The callback hears
	 * exactly one outcome; an ad that loads after the timeout is kept for a later show.
	 */
	public void showFullscreenAdAsync(long timeoutMillis, final AdmobCallback callback) {
		if (!isAdsEnabled()) {
			callback.onAdsDisabled(this);
			return;
		}
		if (isAdReady()) {
			if (!callback.onAdLoaded(this)) {
				showFullscreenAd();
			}
			return;
		}
		// Drops any earlier pending callback and its timeout without notifying it, so the newer
		// call replaces it.
		takeAsyncCallback();
		asyncCallback = callback;
		timeout = new Runnable() {
			@Override
			public void run() {
				takeAsyncCallback();
				callback.onTimeoutReached(AdManager.this);
			}
		};
		// For example, with timeoutMillis 3000 and no load finishing, the callback is claimed
		// after 3 seconds and onTimeoutReached runs; an ad that loads later is simply kept in ad.
		handler.postDelayed(timeout, timeoutMillis);
		// An in-flight load is awaited. If none is running and none can start, the callback is
		// claimed back at once and told the load failed.
		if (!loading && !loadAd()) {
			takeAsyncCallback();
			callback.onAdFailedToLoad(this);
		}
	}

	/**
	 * Returns the pending callback, or null, and leaves nothing pending, so the caller is the only
	 * one able to notify it.
	 */
	protected AdmobCallback takeAsyncCallback() {
		AdmobCallback callback = asyncCallback;
		asyncCallback = null;
		if (timeout != null) {
			handler.removeCallbacks(timeout);
			timeout = null;
		}
		return callback;
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(final AdCallback callback) {
		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}
		// No ad is ready, so the failure is reported and a load is started for the next call.
		if (!isAdReady() || activity == null) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
			loadAd();
			return false;
		}
		InterstitialAd shownAd = ad;
		// Clearing ad before showing means the same ad is never shown twice and lets loadAd start
		// a new request.
		ad = null;
		shownAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				if (callback != null) {
					callback.onAdOpened(AdManager.this);
				}
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				if (callback != null) {
					callback.onAdClosed(AdManager.this);
				}
				// The next ad starts loading only after this one is dismissed, not while it is on
				// screen.
				loadAd();
			}
		});
		shownAd.show(activity);
		return true;
	}

	@Override
	public void onDestroy() {
		// Cancels any pending timeout and drops its callback without notifying it; the null
		// activity then stops further loads and shows.
		takeAsyncCallback();
		activity = null;
		ad = null;
		super.onDestroy();
	}

	@Override
	public String getNetworkName() {
		return "admob";
	}
}
