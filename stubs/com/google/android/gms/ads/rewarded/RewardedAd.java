package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) rewarded ad. No network: load hands over an ad on the
 * main thread; show displays nothing but reports the ad shown, the reward earned, then dismissed.
 */
public class RewardedAd {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	private FullScreenContentCallback fullScreenContentCallback;

	private RewardedAd() {
	}

	public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onAdLoaded(new RewardedAd());
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		fullScreenContentCallback = callback;
	}

	/**
	 * Always grants the reward, unlike the SDK, which grants it only if the user watches enough.
	 */
	public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
		final FullScreenContentCallback callback = fullScreenContentCallback;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onAdShowedFullScreenContent();
				}
				rewardListener.onUserEarnedReward(new RewardItem() {
				});
				if (callback != null) {
					callback.onAdDismissedFullScreenContent();
				}
			}
		});
	}
}
