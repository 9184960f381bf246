/*
 * Builds a notification worker on top of FRCNotificationService that pushes users without Pro
 * toward a Pro unlock. schedule() queues it through the base class helper with a two-hour delay.
 * When the worker runs, isEligible() adds Pro and reward checks to the base checks. buildIntent()
 * marks the launch intent so the opened screen can load the Pro purchase flow.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;

import androidx.work.WorkerParameters;

import com.mobile.bizo.notifications.FRCNotificationService;
import com.mobile.bizo.rewards.InstallRewardManager;

import java.util.concurrent.TimeUnit;

public class FRCAppInstallNotifService extends FRCNotificationService {

    /**
     * Reward key passed to InstallRewardManager when checking whether the Pro unlock reward can
     * still be claimed.
     */
    public static final String PRO_UNLOCK_APP_ID = "pro_unlock_app";

    public FRCAppInstallNotifService(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    public static boolean schedule(final Context context) {
        return scheduleNotification(context, FRCAppInstallNotifService.class, 2L, TimeUnit.HOURS,
                "pro_unlock_notif", FRCAppInstallNotifService.class.getCanonicalName(), null);
    }

    /**
     * Eligibility passes only when all three checks pass, in this order: the base class accepts,
     * the app is not the Pro version, and the install reward is still available.
     */
    @Override
    protected boolean isEligible(final Context context, final NotificationData args) {
        // Additionally ensure user for sure doesn't have Pro
        if(!super.isEligible(context, args)) {
            return false;
        }

        if(AppConsts.isProVersion(context)) {
            return false;
        }
        return new InstallRewardManager(getApplicationContext(), PRO_UNLOCK_APP_ID, null).isRewardAvailable();
    }

    @Override
    protected Intent buildIntent(Context context, NotificationData args) {
        Intent result = super.buildIntent(context, args);
        // Extra flag read by the launched screen; the base intent is kept and only this extra is
        // added.
        result.putExtra("autoloadProBuyIfNecessary", true);
        return result;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.notification_silhouette_icon;
    }

    /**
     * Fixed id for this notification, so a repeat with the same id replaces the earlier one rather
     * than stacking.
     */
    @Override
    protected int getNotificationId() {
        return 400;
    }
}
