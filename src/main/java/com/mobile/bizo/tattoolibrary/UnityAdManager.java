/*
 * Wraps a single Unity Ads placement behind the app's AbstractAdManager interface. The constructor
 * starts loading right away. loadAd() requests an ad unless one is loading or ready, and its
 * listener sets adReady. showFullscreenAd() plays a ready ad, passes each show event on to the
 * caller's AdCallback, and starts the next load after the ad ends or fails. onDestroy() drops the
 * activity, after which loading and showing both refuse.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class UnityAdManager extends AbstractAdManager {

    protected Activity activity;
    protected String placementId;
    /**
     * Set only by the load listener and cleared whenever a show fails or completes, so a placement
     * is never shown twice from one load.
     */
    private boolean adReady;
    /**
     * Guards against starting a second load while one is pending; every load outcome, and any
     * exception from the load call, resets it.
     */
    private boolean isLoading;

    public UnityAdManager(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
        loadAd();
    }

    @Override
    public boolean isAdReady() {
        return adReady;
    }

    @Override
    public boolean loadAd() {
        // Returns false without loading when a load is already pending, an ad is already ready,
        // ads are disabled, the manager is destroyed, or the SDK is not initialized. A constructor
        // call made before the SDK is initialized therefore loads nothing, and a later loadAd is
        // needed.
        if (isLoading || isAdReady() || !isAdsEnabled() || activity == null || !UnityAds.isInitialized()) {
            return false;
        }
        isLoading = true;
       try {
            UnityAds.load(placementId, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    adReady = true;
                    isLoading = false;
                    onAdLoaded();
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
                    adReady = false;
                    isLoading = false;
                }
            });
        } catch (Throwable t) {
            this.isLoading = false;
            return false;
        }
        // True means a request was started, not that an ad loaded; success arrives later through
        // onUnityAdsAdLoaded.
        return true;
    }

    @Override
    public void onDestroy() {
        this.activity = null;
        super.onDestroy();
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public boolean showFullscreenAd(final AdCallback adCallback) {
        if (!isAdsEnabled()) {
            if(adCallback != null) {
                adCallback.onAdsDisabled(this);
            }
            return false;
        }
        // When no ad is ready, a load is started for next time and the caller is told the load
        // failed, so the caller can go on without an ad.
        if (!isAdReady() || activity == null) {
            loadAd();
            if(adCallback != null) {
                adCallback.onAdFailedToLoad(this);
            }
            return false;
        } else {
            UnityAds.show(activity, placementId, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
                    // A failed show is reported as closed, so callers waiting for the ad to end
                    // are still released.
                    adReady = false;
                    if (adCallback != null) {
                        adCallback.onAdClosed(UnityAdManager.this);
                    }
                    loadAd();
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    if (adCallback != null) {
                        adCallback.onAdOpened(UnityAdManager.this);
                    }
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    if (adCallback != null) {
                        adCallback.onAdClicked(UnityAdManager.this);
                    }
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                    adReady = false;
                    if (adCallback != null) {
                        adCallback.onAdClosed(UnityAdManager.this);
                        // The reward is granted only when the show finished in the COMPLETED
                        // state; any other completion state counts as just a close.
                        if (unityAdsShowCompletionState.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                            adCallback.onRewardGranted(UnityAdManager.this);
                        }
                    }
                    // Starts loading the next ad once this one ends, whether or not a callback was
                    // given.
                    loadAd();
                }
            });
        }
        return true;
    }

    @Override
    public String getNetworkName() {
        return "unity";
    }
}
