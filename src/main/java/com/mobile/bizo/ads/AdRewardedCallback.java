package com.mobile.bizo.ads;

/**
 * The callback of a rewarded ad, whose callers act in onRewardGranted.
 */
public abstract class AdRewardedCallback extends AdCallback {
}
