package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) InitializationStatus; no member of it is called.
 */
public interface InitializationStatus {
}
