/*
 * Keeps at most one preloaded AppLovin interstitial and shows it on request, reporting each
 * outcome through an AdCallback. The constructor starts the first load, and loadAd fills the ad
 * field asynchronously. showFullscreenAd uses that ad, and the hidden-ad listener clears it and
 * asks for the next one, so ad, loading and callback are shared between callers and the SDK
 * listeners. onDestroy drops the context, after which no new load can start.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class AppLovinAdManager extends AbstractAdManager {

    /**
     * Cleared by onDestroy; loadAd refuses to start a request while it is null.
     */
    protected Context context;
    
    protected AppLovinAd ad;
    protected boolean loading;
    
    /**
     * Set only when showFullscreenAd reaches the display step, so a failure of the constructor's
     * first load reaches no callback.
     */
    protected AdCallback callback;
    
    public AppLovinAdManager(Context context) {
    	this.context = context;
    	loadAd();
    }
	
	@Override
	public boolean isAdReady() {
		return ad != null;
	}
	
	@Override
	public boolean loadAd() {
		// Returns true only when a request was actually started; a pending request, an ad already
		// held or a destroyed manager all give false.
		if(ad == null && !loading && context != null) {
			loading = true;
			AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
				
				@Override
				public void adReceived(AppLovinAd nextAd) {
					loading = false;
					ad = nextAd;
					onAdLoaded();
				}
				
				@Override
				public void failedToReceiveAd(int errorCode) {
					loading = false;
					ad = null;
					if(callback != null) {
						callback.onAdFailedToLoad(AppLovinAdManager.this);
					}
				}
			});
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onDestroy() {
		context = null;
		ad = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}
	
	@Override
	public boolean showFullscreenAd(final AdCallback callback) {
		
		if(!isAdsEnabled()) {
			if(callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}
		
		// With no ad yet, the caller hears of a load failure at once, and a new request starts
		// unless one is already running.
		if(!isAdReady()) {
			if(callback != null) {
				callback.onAdFailedToLoad(this);
			}
			
			if(!loading) {
				loadAd();
			}
			return false;
		}
		
		this.callback = callback;
				
		AppLovinInterstitialAdDialog interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
		interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
			
			@Override
			public void adHidden(AppLovinAd hiddenAd) {
				// Clearing the shown ad when it is hidden and then reloading means the next show
				// uses a new ad.
				loading = false;
				ad = null;
				if(callback != null) {
					callback.onAdClosed(AppLovinAdManager.this);
				}
				loadAd();
			}
			
			@Override
			public void adDisplayed(AppLovinAd displayedAd) {
				if(callback != null) {
					callback.onAdOpened(AppLovinAdManager.this);
				}
			}
		});
		
		interstitialAd.setAdClickListener(new AppLovinAdClickListener() {
			
			@Override
			public void adClicked(AppLovinAd clickedAd) {
				if(callback != null) {
					callback.onAdClicked(AppLovinAdManager.this);
				}
			}
		});
		
		interstitialAd.showAndRender(ad);
		
		return true;
	}

	@Override
	public String getNetworkName() {
		return "applovin";
	}
}
