/*
 * Handles each intent by updating the rate-notification state, then checking whether a check is
 * due. A due check is marked done before deciding whether to show the notification, and the next
 * run is always scheduled at the end.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class RateNotificationService extends IntentService {

    public RateNotificationService() {
        super("RateNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();

        RateNotificationHelper.updateState(context);

        if(RateNotificationHelper.isCheckDue(context)) {
            RateNotificationHelper.markChecked(context);
            if(RateNotificationHelper.shouldShowNotification(context)) {
                RateNotificationHelper.showNotification(context);
            }
        }

        // Runs on every path, so each handled intent queues the next one.
        RateNotificationHelper.scheduleNotification(context);
    }
}
