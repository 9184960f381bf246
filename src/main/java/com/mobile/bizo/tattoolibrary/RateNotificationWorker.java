/*
 * Runs the rate-notification sequence as a WorkManager ListenableWorker, with the same order of
 * steps as RateNotificationService. State is updated first, a due check is marked before the show
 * decision, and the next run is scheduled last. Everything runs synchronously inside startWork.
 * The returned future already holds success, so WorkManager never retries it.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class RateNotificationWorker extends ListenableWorker {

    public RateNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public ListenableFuture<Result> startWork() {
        Context context = getApplicationContext();
        SettableFuture<Result> future = SettableFuture.create();

        RateNotificationHelper.updateState(context);

        if(RateNotificationHelper.isCheckDue(context)) {
            RateNotificationHelper.markChecked(context);
            if(RateNotificationHelper.shouldShowNotification(context)) {
                RateNotificationHelper.showNotification(context);
            }
        }

        // Scheduled whether or not a check was due, which keeps the notification cycle going.
        RateNotificationHelper.scheduleNotification(context);

        future.set(new Result.Success());
        return future;
    }
}
