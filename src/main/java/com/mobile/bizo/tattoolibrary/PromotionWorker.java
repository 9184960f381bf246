/*
 * Runs the same promotion check as PromotionService, but as a WorkManager ListenableWorker, taking
 * the notification-disable flag from the worker's input data instead of an intent extra. All the
 * work happens synchronously inside startWork. The returned future is already completed with
 * success, whichever branch ran.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.Log;

public class PromotionWorker extends ListenableWorker {
    /**
     * Captured from the parameters in the constructor and read only by isNotificationDisabled.
     */
    protected Data inputData;

    public PromotionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        inputData = workerParams.getInputData();
    }

    /**
     * Returns false when there is no input data or when reading it throws. The exception is
     * logged, so a bad input never blocks the notification check.
     */
    protected boolean isNotificationDisabled(Context context) {
        if (inputData != null) {
            try {
                return inputData.getBoolean(PromotionService.KEY_DISABLE_NOTIFICATION, false);
            } catch (RuntimeException e) {
                Log.e("PromotionWorder", "isNotificationDisabled exception", e);
            }
        }
        return false;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public ListenableFuture<Result> startWork() {
        Context context = getApplicationContext();
        SettableFuture<Result> future = SettableFuture.create();

        if(PromotionManager.isPromotionDue(context)) {
            UsageManager.setPromotionActive(context, true);
            PromotionManager.recordPromotionShown(context);

            if(PromotionManager.shouldShowPromotion(context)) {
                // The application context must be the TattooLibraryApp instance, or this cast
                // throws ClassCastException.
                TattooLibraryApp tla = (TattooLibraryApp)context;
                tla.getPicturesManager().refreshCategories();
                final boolean disableNotification = isNotificationDisabled(context);
                final boolean promotionEnabled = SettingsFragment.isPromotionEnabled(context);

                if (PromotionManager.isEnabled(context)
                        && !disableNotification
                        && promotionEnabled) {
                    PromotionManager.showNotification(context);
                }
            }
        }

        // Success is reported even when nothing was due, so the worker never asks to be retried.
        future.set(new Result.Success());
        return future;
    }
}
