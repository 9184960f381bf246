package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Unity Ads SDK. No network: initialization completes and a placement loads on the
 * main thread once initialized; showing a loaded placement displays nothing but reports it started and
 * completed (watched to the end), and uses the load up.
 */
public class UnityAds {

	public enum UnityAdsInitializationError {
		INTERNAL_ERROR
	}

	public enum UnityAdsLoadError {
		INITIALIZE_FAILED
	}

	public enum UnityAdsShowError {
		NOT_READY
	}

	public enum UnityAdsShowCompletionState {
		COMPLETED
	}

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Set<String> loadedPlacements = new HashSet<>();
	private static boolean initialized;

	/**
	 * Context, gameId and testMode go unused and initialization never fails, unlike the SDK, which
	 * contacts Unity's servers.
	 */
	public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				initialized = true;
				if (listener != null) {
					listener.onInitializationComplete();
				}
			}
		});
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void load(final String placementId, final IUnityAdsLoadListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!initialized) {
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
					return;
				}
				loadedPlacements.add(placementId);
				listener.onUnityAdsAdLoaded(placementId);
			}
		});
	}

	/**
	 * The activity goes unused, and no ad ends SKIPPED here as it can in the SDK.
	 */
	public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!loadedPlacements.remove(placementId)) {
					listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
					return;
				}
				listener.onUnityAdsShowStart(placementId);
				listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
			}
		});
	}
}
