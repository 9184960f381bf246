package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) interstitial. No network: load hands over an ad on
 * the main thread; show displays nothing but reports the ad shown, then dismissed.
 */
public class InterstitialAd {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	private FullScreenContentCallback fullScreenContentCallback;

	private InterstitialAd() {
	}

	/**
	 * Always hands over an ad, ignoring unit ID and request, unlike the SDK, which may fail.
	 */
	public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onAdLoaded(new InterstitialAd());
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		fullScreenContentCallback = callback;
	}

	public void show(Activity activity) {
		final FullScreenContentCallback callback = fullScreenContentCallback;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onAdShowedFullScreenContent();
					callback.onAdDismissedFullScreenContent();
				}
			}
		});
	}
}
