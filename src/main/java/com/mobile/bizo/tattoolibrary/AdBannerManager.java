/*
 * Places a Google Mobile Ads banner, or a view drawn by the app, into a container that a fragment
 * supplies, and passes the fragment's pause, resume and destroy calls on to that banner. Nothing
 * is added when AppConsts reports the pro version. loadBanner keeps the AdView it creates in
 * adView, and showCustomBanner keeps its view in fallbackView. setBannerVisible and the lifecycle
 * methods act on whichever of the two is set. setAdSize only affects AdViews created after it is
 * called.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.Util;

public class AdBannerManager {

    protected AdView adView;
    protected View fallbackView;
    /**
     * Read by loadBanner when it creates the AdView, and starts as the standard banner size.
     */
    protected AdSize adSize = AdSize.BANNER;

    @SuppressLint("MissingPermission")
    public boolean loadBanner(final MainActivity activity, String adUnitId, final ViewGroup adBannerView, final boolean hideOnFail) {
        // Pro users get no AdView and the method returns false. With hideOnFail set, the container
        // is hidden instead.
        if (!AppConsts.isProVersion(activity)) {
            adView = new AdView(activity);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(adUnitId);
            // The view goes into the container before the request is sent, so it can show the ad
            // as soon as one fills in.
            adBannerView.addView(adView);
            AdRequest request = new AdRequest.Builder().build();

            // Only with hideOnFail does this code change the container: it goes GONE on a failed
            // load and VISIBLE on a successful one, so a container that starts hidden appears only
            // once an ad arrives. Without the flag, visibility is left as the caller set it.
            if (hideOnFail) {
                // Save the current AdListener
                final AdListener oldListener = adView.getAdListener();

                // Set a new AdListener that wraps the old one
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdClicked() {
                        if (oldListener != null) oldListener.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        if (oldListener != null) oldListener.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        if (oldListener != null) oldListener.onAdFailedToLoad(loadAdError);

                        // Hide the whole banner part
                        adBannerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdImpression() {
                        if (oldListener != null) oldListener.onAdImpression();
                    }

                    @Override
                    public void onAdLoaded() {
                        if (oldListener != null) oldListener.onAdLoaded();

                        // Show the banner area after the ads was loaded
                        adBannerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        if (oldListener != null) oldListener.onAdOpened();
                    }
                });
            }

            // True means the request was handed to the SDK, not that an ad loaded, because results
            // arrive later through the listener. If loadAd throws, adView is cleared so the pause,
            // resume and destroy calls skip it, though the view stays in the container.
            try {
                adView.loadAd(request);
                return true;
            } catch (Exception e) {
                adView = null;
            }

            return false;
        } else if (hideOnFail) {
            adBannerView.setVisibility(View.GONE);
        }

        return false;
    }

    public boolean loadOtherBanner(final MainActivity activity, String secondAdUnitId, final ViewGroup adBannerView, final boolean hideOnFail) {
        return false;
    }

    public boolean showCustomBanner(final MainActivity activity, final ViewGroup adBannerView, Point adViewSize) {
        if (!AppConsts.isProVersion(activity)) {
            // The activity builds this view. It is kept so setBannerVisible can hide it later.
            fallbackView = activity.createBannerAdView();

            // With no size given, 320 by 60 dp is passed through Util.pxFromDp for the width and
            // height.
            int width = adViewSize != null ? adViewSize.x : (int)Util.pxFromDp(activity, 320);
            int height = adViewSize != null ? adViewSize.y : (int)Util.pxFromDp(activity, 60);

            adBannerView.addView(fallbackView, width, height);
            return true;
        } else {
            return false;
        }
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public boolean loadBannerWithFallback(MainActivity activity, String mainAdUnitId, String fallbackAdUnitId, ViewGroup bannerContainer, boolean hideOnFail) {
        // Only the first non-empty id is tried, and its result is returned as it is: a main id
        // goes to loadOtherBanner, otherwise a fallback id goes to loadBanner. TextUtils.isEmpty
        // treats null and "" alike.
        if (!TextUtils.isEmpty(mainAdUnitId)) {
            return loadOtherBanner(activity, mainAdUnitId, bannerContainer, hideOnFail);
        }

        if (!TextUtils.isEmpty(fallbackAdUnitId)) {
            return loadBanner(activity, fallbackAdUnitId, bannerContainer, hideOnFail);
        }

        // When both ids are null or empty nothing loads, and with hideOnFail the container is
        // hidden.
        if (hideOnFail) {
            bannerContainer.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Each lifecycle call does nothing when no AdView exists, as for pro users or after loadAd
     * threw.
     */
    public void destroyAd() {
        if(adView != null) {
            adView.destroy();
        }
    }

    public void pauseAd() {
        if(adView != null) {
            adView.pause();
        }
    }

    public void resumeAd() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    // true hides both the ad view and the fallback view
    public void setBannerVisible(boolean hidden) {
        if(adView != null) {
            adView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }

        if(fallbackView != null) {
            fallbackView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }
}
