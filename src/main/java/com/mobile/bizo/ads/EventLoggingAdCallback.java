/*
 * Turns each ad callback into one analytics event, named "ad_" plus a short verb. Each event
 * carries the placement given at construction and the network name of the manager that raised it.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.common.Log;

/**
 * Logs each event of an ad shown for a placement ("menu", "save" ...) to analytics, as "ad_<event>"
 * with the placement and the network.
 */
public class EventLoggingAdCallback extends AdCallback {

	protected final Context context;
	protected final String placement;

	public EventLoggingAdCallback(Context context, String placement) {
		this.context = context;
		this.placement = placement;
	}

	@Override
	public void onAdOpened(IAdManager manager) {
		logEvent("opened", manager);
	}

	@Override
	public void onAdClosed(IAdManager manager) {
		logEvent("closed", manager);
	}

	@Override
	public void onAdClicked(IAdManager manager) {
		logEvent("clicked", manager);
	}

	@Override
	public void onAdFailedToLoad(IAdManager manager) {
		logEvent("failed", manager);
	}

	@Override
	public void onAdsDisabled(IAdManager manager) {
		logEvent("disabled", manager);
	}

	@Override
	public void onRewardGranted(IAdManager manager) {
		logEvent("rewarded", manager);
	}

	/**
	 * Example: a click on an ad from a manager whose getNetworkName is "own", placed at "menu",
	 * logs "ad_clicked" with placement "menu" and network "own".
	 */
	protected void logEvent(String event, IAdManager manager) {
		Bundle params = new Bundle();
		params.putString("placement", placement);
		params.putString("network", manager.getNetworkName());
		// Any analytics failure is only logged, so reporting can never break the ad flow that
		// called back.
		try {
			FirebaseAnalytics.getInstance(context).logEvent("ad_" + event, params);
		} catch (Exception e) {
			Log.e("EventLoggingAdCallback", "logEvent exception", e);
		}
	}
}
