/*
 * Handles the outcome of a config download for extra tattoos. After a successful download it
 * refreshes the picture categories, recounts the pictures the stored config yields and saves that
 * count. It then compares the new count with the one saved before to decide whether to set the
 * updated flag and send a launch notification. The listener holds no state, so parceling writes
 * nothing, the parcel constructor reads nothing, and a round trip yields a fresh listener; in test
 * mode both outcomes show a toast.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentDataListener;

import java.util.List;
import java.util.Map;

public class ExtraTattoosContentDataListener implements ContentDataListener {

	public ExtraTattoosContentDataListener() {
	}

	public ExtraTattoosContentDataListener(Parcel in) {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	public static final Parcelable.Creator<ExtraTattoosContentDataListener> CREATOR =
			new Parcelable.Creator<ExtraTattoosContentDataListener>() {
				public ExtraTattoosContentDataListener createFromParcel(Parcel in) {
					return new ExtraTattoosContentDataListener(in);
				}

				public ExtraTattoosContentDataListener[] newArray(int size) {
					return new ExtraTattoosContentDataListener[size];
				}
			};

	/* (non-Javadoc)
	 * @see com.mobile.bizo.content.ContentDataListener#onDataDownloaded(android.content.Context, com.mobile.bizo.common.ConfigDataManager, java.util.List)
	 */
	@Override
	public void onDataDownloaded(Context context, ConfigDataManager configManager, List<Map<String, String>> loadedData) {
		((TattooLibraryApp) context.getApplicationContext()).getPicturesManager().refreshCategories();
		// Read here because setExtraTattoosCount below overwrites it.
		int oldPictures = UsageManager.getExtraTattoosCount(context);
		int newPictures = countPictures(context, configManager);
		UsageManager.setExtraTattoosCount(context, newPictures);
		// A stored count of 0, as on the first download, sets no flag and sends no notification.
		// With an old count of 10 and a new count of 12, the notification goes out if extra
		// tattoos are enabled and the config allows notifications. With 10 and 8, only the updated
		// flag is set.
		if (oldPictures > 0) {
			if (newPictures > oldPictures && SettingsFragment.isExtraTattoosEnabled(context)
					&& !configManager.isDisableNotification())
				ExtraTattoosContentHelper.showLaunchNotification(context);
			UsageManager.setExtraTattoosUpdated(context, true);
		}
		if (UsageManager.isTestMode(context)) {
			Toast.makeText(context, "Test mode: config downloaded!", Toast.LENGTH_LONG).show();
		}
	}

	/* (non-Javadoc)
	 * @see com.mobile.bizo.content.ContentDataListener#processData(android.content.Context, com.mobile.bizo.common.ConfigDataManager, java.util.List)
	 */
	@Override
	public List<Map<String, String>> processData(Context context, ConfigDataManager configManager, List<Map<String, String>> rawData) {
		// Passes the rows through unchanged.
		return rawData;
	}

	@Override
	public void onDownloadFailed(final Context context, ConfigDataManager configManager) {
		if (UsageManager.isTestMode(context))
			new Handler(context.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "Test mode: config downloading failed!", Toast.LENGTH_LONG).show();
				}
			});
	}
	
	private int countPictures(Context context, ConfigDataManager configManager) {
		// Counts only the rows that buildPictureMap accepts, summed over all categories.
		Map<String, List<TattooItem>> tattoos = ExtraTattoosContentHelper.buildPictureMap(context, configManager);
		int result = 0;
		for (List<TattooItem> tts : tattoos.values())
			result += tts.size();

		return result;
	}
}
