package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) RewardItem; no member of it is called.
 */
public interface RewardItem {
}
