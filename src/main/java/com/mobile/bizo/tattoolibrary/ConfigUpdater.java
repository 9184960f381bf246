/*
 * Schedules one delayed check on the main thread. If the app's ContentHelper still says an update
 * is due, it downloads the config then. Only the Application is captured, so the activity may be
 * gone when the check runs.
 */
package com.mobile.bizo.tattoolibrary;

import android.os.Handler;
import android.os.Looper;

import com.mobile.bizo.content.ContentHelper;

/**
 * A later try at the extra tattoos' config: after the delay, if an update is still due (the sync
 * at start failed or was skipped), the config is downloaded now.
 */
public class ConfigUpdater {

	public static void startUpdate(MainActivity activity, long delayMillis) {
		final TattooLibraryApp app = (TattooLibraryApp) activity.getApplication();
		// Posted on the main looper, so run() executes on the UI thread after delayMillis. It is
		// not cancelled when the activity finishes.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ContentHelper helper = app.getContentHelper();
				// A null helper, or no update due, makes the run a no-op.
				if (helper != null && helper.shouldUpdate(app)) {
					helper.downloadConfig(app, false, 0L);
				}
			}
		}, delayMillis);
	}
}
