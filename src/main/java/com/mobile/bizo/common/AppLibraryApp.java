package com.mobile.bizo.common;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Base Application of the library's apps.
 */
public class AppLibraryApp extends Application {

	/** Delays (ms) before background tasks started at launch, so they don't compete with the first screen. */
	public static final long BG_TASK_DELAY_EXTRA_SHORT = 1000;
	public static final long BG_TASK_DELAY_SHORT = 3000;
	public static final long BG_TASK_DELAY_LONG = 10000;

	/**
	 * Remote config is read only when Firebase has been initialised for this app.
	 */
	public boolean isFirebaseRemoteConfigEnabled() {
		return !FirebaseApp.getApps(this).isEmpty();
	}
}
