/*
 * Ad manager for the "fb" network that loads and shows nothing: loadAd, isAdReady and both
 * showFullscreenAd variants always return false, so callers see no ad ready.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class FacebookAdManager extends AbstractAdManager {

    protected Context context;

    protected String placementId;

    private boolean adLoaded;
    private AdCallback callback;

    public FacebookAdManager(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;

        // Starts a load at construction; loadAd returns false and does nothing.
        loadAd();
    }

    @Override
    public boolean isAdReady() {
         return false;
    }

    @Override
    public synchronized boolean loadAd() {
        return false;
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public boolean showFullscreenAd(AdCallback callback) {
        return false;
    }

    @Override
    public void onDestroy() {
        // Drops the Context reference before the base class cleanup runs.
        context = null;
        super.onDestroy();
    }

    @Override
    public String getNetworkName() {
        return "fb";
    }
}
