/*
 * Application base class whose public constants and overridable methods give library code its
 * app-wide settings: how long to wait before launch-time background work, whether remote values
 * are on, and the apps list address.
 */
package com.mobile.bizo.common;

import android.app.Application;

/**
 * Base Application of the library's apps.
 */
public class AppLibraryApp extends Application {

	/** Delays (ms) before background tasks started at launch, so they don't compete with the first screen. */
	public static final long BG_TASK_DELAY_EXTRA_SHORT = 1000;
	public static final long BG_TASK_DELAY_SHORT = 3000;
	public static final long BG_TASK_DELAY_LONG = 10000;

	/**
	 * The remote values, which FirebaseHelper reads from the remote config stand-in, are always available.
	 */
	public boolean isFirebaseRemoteConfigEnabled() {
		return true;
	}

	/**
	 * The address of the maker's apps list, which MoreAppsActivity downloads when it is given none.
	 */
	public String getMoreAppsUrl() {
		// Returns null here; an app supplies its own address by overriding this.
		return null;
	}
}
