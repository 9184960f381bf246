/*
 * Base class that keeps one content config current through WorkManager. startSync and
 * downloadConfig enqueue unique work named after getHelperName, passing a marshalled copy of this
 * helper and a force flag. The worker calls isUpdateNeeded, download and onDownloadFinished on
 * that copy. The download time lives in the ConfigDataManager made by the factory, and the app
 * version code of the last success lives in shared preferences, keyed by helper name.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one kind of content (a config of rows and their files) up to date. A sync runs the
 * helper's downloading worker through WorkManager, and the worker downloads the config when an
 * update is due (the update interval has passed since the last download) or is forced. The helper
 * is Parcelable: the worker gets a copy of it, with its data listener, in its input data.
 */
public abstract class ContentHelper implements Parcelable {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	protected static final long DEFAULT_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;
	protected static final String PREFS_NAME = "ContentHelper";
	/**
	 * getHelperName is appended to this key, so each helper keeps its own value in the shared
	 * preferences file.
	 */
	protected static final String LAST_APP_VERSION_CODE_KEY = "lastAppVersionCode_";

	protected final int level;
	/**
	 * writeToParcel serializes this factory, so it and everything it holds must be serializable.
	 */
	protected final IContentDataManagerFactory managerFactory;
	protected ContentDataListener dataListener;
	/** Set in the worker's copy when its run was forced. */
	boolean forceDownload;

	public ContentHelper(int level, IContentDataManagerFactory managerFactory) {
		this.level = level;
		this.managerFactory = managerFactory;
	}

	/**
	 * Reads in the order writeToParcel writes: level, factory, listener. A subclass that adds
	 * fields must append them after these in both places.
	 */
	protected ContentHelper(Parcel in) {
		level = in.readInt();
		managerFactory = (IContentDataManagerFactory) in.readSerializable();
		// Loaded with the concrete helper class's loader, so the listener's class must be
		// reachable from it.
		dataListener = in.readParcelable(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(level);
		dest.writeSerializable(managerFactory);
		dest.writeParcelable(dataListener, flags);
	}

	/**
	 * Names the helper's work and settings.
	 */
	protected abstract String getHelperName();

	protected abstract Class<? extends ListenableWorker> getDownloadingServiceClass();

	public void setDataListener(ContentDataListener dataListener) {
		this.dataListener = dataListener;
	}

	public ConfigDataManager getConfigDataManager(Application app) {
		return managerFactory.createConfigDataManager(app);
	}

	/**
	 * The time (ms) between updates; null: an update is due at every sync.
	 */
	public Long getUpdateInterval() {
		return DEFAULT_UPDATE_INTERVAL;
	}

	public boolean shouldUpdate(Context context) {
		Long interval = getUpdateInterval();
		// Example: interval one day, last download 30 hours ago: 30 >= 24, so an update is due. A
		// last download time of 0 always makes the check due.
		return interval == null || System.currentTimeMillis() - getLastDownloadTime(context) >= interval;
	}

	/**
	 * Asked by the worker: a forced run downloads even when no update is due.
	 */
	public boolean isUpdateNeeded(Application app) {
		return forceDownload || shouldUpdate(app);
	}

	public long getLastDownloadTime(Context context) {
		return getConfigDataManager(getApp(context)).getLastDownloadTime();
	}

	public void setLastDownloadTime(Context context, long time) {
		getConfigDataManager(getApp(context)).setLastDownloadTime(time);
	}

	/**
	 * The app's version code at the last successful download; 0 before the first.
	 */
	protected int getLastAppVersionCode(Context context) {
		return getPreferences(context).getInt(LAST_APP_VERSION_CODE_KEY + getHelperName(), 0);
	}

	/**
	 * Runs the downloading worker after delayMillis, unless a run is already waiting; periodic, it
	 * also runs every update interval (when there is one), so content comes while the app is closed.
	 */
	public void startSync(Context context, boolean periodic, long delayMillis) {
		// The one-time run goes first and is not forced, so it never replaces a run that is
		// already waiting.
		downloadConfig(context, false, delayMillis);
		Long interval = getUpdateInterval();
		if (periodic && interval != null) {
			// The first periodic run waits a full interval, because the one-time run above covers
			// the present.
			PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(getDownloadingServiceClass(), interval, TimeUnit.MILLISECONDS)
					.setInitialDelay(interval, TimeUnit.MILLISECONDS)
					.setInputData(createInputData(false))
					.build();
			// KEEP leaves an existing schedule untouched, so calling startSync on every launch
			// does not reset the period.
			WorkManager.getInstance(context).enqueueUniquePeriodicWork(getHelperName() + "_periodic", ExistingPeriodicWorkPolicy.KEEP, request);
		}
	}

	/**
	 * Runs the downloading worker after delayMillis; a forced run replaces a waiting one and
	 * downloads even when no update is due.
	 */
	public void downloadConfig(Context context, boolean force, long delayMillis) {
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(getDownloadingServiceClass())
				.setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
				.setInputData(createInputData(force))
				.build();
		// Both kinds of one-time run share one work name, so at most one waits: KEEP drops the new
		// request, and REPLACE cancels the old one.
		WorkManager.getInstance(context).enqueueUniqueWork(getHelperName(),
				force ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
	}

	protected Data createInputData(boolean force) {
		Parcel parcel = Parcel.obtain();
		try {
			// The helper and its listener are marshalled to bytes. Data caps its total size, so
			// the parcel must stay within that cap.
			writeToParcel(parcel, 0);
			return new Data.Builder()
					.putByteArray(ContentDownloadingService.HELPER_KEY, parcel.marshall())
					.putBoolean(ContentDownloadingService.FORCE_KEY, force)
					.build();
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Downloads the config now, on the calling thread, unless a download is running, and tells the
	 * data listener how it went. Returns whether it succeeded.
	 */
	protected boolean download(final Context context) {
		ConfigDataManager manager = getConfigDataManager(getApp(context));
		// When a download is already running in this manager the call returns false, and the
		// worker counts that as unsuccessful.
		if (manager.isDownloadInProgress()) {
			return false;
		}
		List<Map<String, String>> data = manager.download(new ConfigDataManager.ConfigDataListener() {
			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configManager, List<Map<String, String>> entries) {
				// Runs inside manager.download; without a listener the rows pass through
				// unchanged.
				return dataListener != null ? dataListener.processData(context, configManager, entries) : entries;
			}
		});
		if (dataListener != null) {
			if (data != null) {
				dataListener.onDataDownloaded(context, manager, data);
			} else {
				dataListener.onDownloadFailed(context, manager);
			}
		}
		return data != null;
	}

	/**
	 * Told by the worker after its run: a successful download is the last download, made by this
	 * version of the app.
	 */
	public void onDownloadFinished(Context context, boolean successful) {
		if (successful) {
			setLastDownloadTime(context, System.currentTimeMillis());
			// commit writes synchronously, which fits because this runs on the worker's own
			// thread.
			getPreferences(context).edit().putInt(LAST_APP_VERSION_CODE_KEY + getHelperName(), Util.getAppVersionCode(context)).commit();
		}
	}

	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	protected static Application getApp(Context context) {
		return (Application) context.getApplicationContext();
	}
}
