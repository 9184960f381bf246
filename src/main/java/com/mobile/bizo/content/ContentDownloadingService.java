/*
 * WorkManager worker that turns its input data back into a ContentHelper and runs one download
 * pass. startWork returns a future at once and completes it from a new thread after
 * isUpdateNeeded, download and onDownloadFinished have run. Subclasses supply the Parcelable
 * creator of their helper type.
 */
package com.mobile.bizo.content;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.Log;

/**
 * The worker of a ContentHelper's syncs: it rebuilds the helper from its input data (with the
 * subclass's creator) and, on a thread of its own, downloads the helper's config when an update
 * is needed.
 */
public abstract class ContentDownloadingService extends ListenableWorker {

	/**
	 * These keys match ContentHelper.createInputData, which writes the same two entries.
	 */
	static final String HELPER_KEY = "contentHelper";
	static final String FORCE_KEY = "force";

	protected final Data extras;

	public ContentDownloadingService(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		extras = workerParams.getInputData();
	}

	protected String getServiceName() {
		return "ContentDownloadingService";
	}

	protected abstract Parcelable.Creator<? extends ContentHelper> getHelperCreator();

	/**
	 * The helper in extras, or null when there is none.
	 */
	protected ContentHelper getContentHelper(Data extras) {
		byte[] bytes = extras.getByteArray(HELPER_KEY);
		if (bytes == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end, so it is rewound before the creator
			// reads.
			parcel.setDataPosition(0);
			ContentHelper helper = getHelperCreator().createFromParcel(parcel);
			// The force flag travels beside the parcel, not inside it, so it is set on the rebuilt
			// copy here.
			helper.forceDownload = extras.getBoolean(FORCE_KEY, false);
			return helper;
		} finally {
			parcel.recycle();
		}
	}

	@SuppressLint("RestrictedApi")
	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		final SettableFuture<ListenableWorker.Result> futureResult = SettableFuture.create();
		final Application app = (Application) getApplicationContext();

		final ContentHelper helper = getContentHelper(extras);
		if (helper == null) {
			Log.e(getServiceName(), "No ContentHelper in job's extras, aborting");
			// Without a helper the work fails at once and no thread is started.
			futureResult.set(ListenableWorker.Result.failure());
			return futureResult;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean downloadSuccessful = false;
				try {
					// download runs only when an update is needed; a skipped run or one that
					// throws counts as unsuccessful.
					downloadSuccessful = helper.isUpdateNeeded(app) && helper.download(app);
				} catch (Throwable e) { // Just log
					Log.e(getServiceName(), "Error while downloading content", e);
				}
				helper.onDownloadFinished(app, downloadSuccessful);
				// The work always reports success, even after a failed download, so WorkManager
				// does not retry it.
				futureResult.set(ListenableWorker.Result.success());
			}
		}).start();
		return futureResult;
	}
}
