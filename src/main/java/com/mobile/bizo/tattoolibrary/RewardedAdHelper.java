/*
 * Wraps one AppLovin rewarded interstitial. Preloading starts on construction, and readiness can
 * be polled. The ad is shown only when one is loaded. Once a shown ad is hidden, a new preload
 * starts, so the same instance serves repeated views.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;

public class RewardedAdHelper {
    private AppLovinIncentivizedInterstitial ad;

    public RewardedAdHelper(Context context) {
        ad = AppLovinIncentivizedInterstitial.create(context);
        preloadAd();
    }

    public boolean isAdReady() {
        return ad.isAdReadyToDisplay();
    }

    /**
     * Load results are only logged. Callers learn readiness by polling isAdReady, not through a
     * callback.
     */
    protected void preloadAd() {
        ad.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                Log.e("test", "adReceived");
            }
            @Override
            public void failedToReceiveAd(int error) {
                Log.e("test", "failedToReceiveAd, error=" + error);
            }
        });
    }

    /**
     * Returns false and shows nothing when no ad is loaded. The caller's listener receives the
     * reward callbacks for a shown ad.
     */
    public boolean showAd(Activity activity, AppLovinAdRewardListener listener) {
        if (isAdReady()) {
            ad.show(activity, listener, null, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {}
                @Override
                public void adHidden(AppLovinAd ad) {
                    preloadAd();
                }
            });
            return true;
        } else {
            return false;
        }
    }
}
