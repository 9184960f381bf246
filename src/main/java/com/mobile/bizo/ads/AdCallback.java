/*
 * An adapter base whose methods are all empty, so a listener overrides only the events it needs;
 * each event receives the manager that reports it.
 */
package com.mobile.bizo.ads;

/**
 * The events of one fullscreen ad. Each does nothing unless overridden.
 */
public abstract class AdCallback {

	public void onAdOpened(IAdManager manager) {
	}

	public void onAdClosed(IAdManager manager) {
	}

	public void onAdClicked(IAdManager manager) {
	}

	public void onAdFailedToLoad(IAdManager manager) {
	}

	public void onAdsDisabled(IAdManager manager) {
	}

	public void onRewardGranted(IAdManager manager) {
	}
}
