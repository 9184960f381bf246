package com.unity3d.ads;

/**
 * Stand-in for the Unity Ads SDK load listener.
 */
public interface IUnityAdsLoadListener {
	void onUnityAdsAdLoaded(String placementId);

	void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
