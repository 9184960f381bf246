/*
 * Checks downloaded pictures on a background thread and queues those that need a download.
 * startUpdate starts one named thread that sleeps for the delay and then calls update. update
 * walks every category's items, passes each FilePicture through isOutdated, and hands it to the
 * app's shared download queue.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.Log;

import java.util.List;

/**
 * Brings the downloaded pictures' files up to date in the background: after a delay, each file
 * picture whose file is missing (or, unless missingOnly, stale against its checksum) goes to the
 * download queue.
 */
public class PicturesUpdater {

	public static void startUpdate(MainActivity activity, final boolean missingOnly, final long delayMillis) {
		final TattooLibraryApp app = (TattooLibraryApp) activity.getApplication();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMillis);
					update(app, missingOnly);
				} catch (Throwable t) {
					Log.e("PicturesUpdater", "Pictures update failed", t);
				}
			}
		}, "PicturesUpdater").start();
	}

	protected static void update(TattooLibraryApp app, boolean missingOnly) {
		List<TattooCategory> categories = app.getPicturesManager().getCategories(true);
		// A null category list means nothing is checked or queued.
		if (categories == null) {
			return;
		}
		for (TattooCategory category : categories) {
			for (BitmapCacheConfig item : category.getItems()) {
				if (item instanceof FilePicture && isOutdated(app, (FilePicture) item, missingOnly)) {
					app.getDownloadQueue().enqueue((FilePicture) item);
				}
			}
		}
	}

	protected static boolean isOutdated(Context context, FilePicture picture, boolean missingOnly) {
		FilePicture.UpToDateResult result = picture.getUpToDateResult(context);
		// MISSING always counts; STALE counts only when missingOnly is false, so with missingOnly
		// true a stale file is kept as it is.
		return result == FilePicture.UpToDateResult.MISSING || (!missingOnly && result == FilePicture.UpToDateResult.STALE);
	}
}
