/*
 * On every broadcast it receives, asks RateNotificationHelper to schedule the rate notification
 * again.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RateNotificationBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RateNotificationHelper.scheduleNotification(context);
    }
}
