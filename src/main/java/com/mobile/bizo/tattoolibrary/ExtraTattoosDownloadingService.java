/*
 * A WorkManager worker that specializes ContentDownloadingService for extra tattoo content by
 * supplying its service name and the Parcelable creator for ExtraTattoosContentHelper.
 * ExtraTattoosContentHelper in turn names this class as its downloading worker.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

public class ExtraTattoosDownloadingService extends ContentDownloadingService {

	public ExtraTattoosDownloadingService(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	protected String getServiceName() {
		return "ExtraTattoosDownloadingService";
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getHelperCreator() {
		return ExtraTattoosContentHelper.CREATOR;
	}
	
	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		return super.startWork();
	}
}
