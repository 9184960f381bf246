/*
 * Keeps the rate reminder's state in its own preferences file: the first-use time, the last daily
 * check and whether the reminder was shown. isCheckDue and markChecked limit checks to one per
 * CHECK_INTERVAL_MILLIS. shouldShowNotification combines that state with the settings, the rate
 * dialog's hide flag and the launch count, and showNotification posts the reminder and sets the
 * shown flag. scheduleNotification queues the next RateNotificationWorker run as unique work.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.rating.RateActivity;

import java.util.concurrent.TimeUnit;

/**
 * The rate reminder: checked once a day by RateNotificationWorker, it is shown once, after the app
 * has been in use for three days and launched three times, unless rating is off in the settings or
 * the user has already been to the store page. A tap on it reaches RateNotificationClickReceiver.
 */
public class RateNotificationHelper {

	protected static final String PREFS_NAME = "rate_notification";
	protected static final String FIRST_USE_KEY = "firstUse";
	protected static final String LAST_CHECK_KEY = "lastCheck";
	protected static final String SHOWN_KEY = "shown";
	protected static final String WORK_NAME = "RateNotificationWorker";
	protected static final String CHANNEL_ID = "rate";
	protected static final int NOTIFICATION_ID = 300;
	protected static final long CHECK_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);
	protected static final long MIN_USE_MILLIS = TimeUnit.DAYS.toMillis(3);
	protected static final int MIN_LAUNCHES = 3;

	protected static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Records the time of the first check, from which the time in use counts.
	 */
	public static void updateState(Context context) {
		// Zero stands for unset, so only the first call writes and later calls keep the original
		// time; commit writes synchronously before returning.
		if (getPrefs(context).getLong(FIRST_USE_KEY, 0) == 0) {
			getPrefs(context).edit().putLong(FIRST_USE_KEY, System.currentTimeMillis()).commit();
		}
	}

	public static boolean isCheckDue(Context context) {
		// With no check recorded the stored time is 0, so the first check is always due; after a
		// check at time t the next is due at t plus 24 hours.
		return System.currentTimeMillis() - getPrefs(context).getLong(LAST_CHECK_KEY, 0) >= CHECK_INTERVAL_MILLIS;
	}

	public static void markChecked(Context context) {
		getPrefs(context).edit().putLong(LAST_CHECK_KEY, System.currentTimeMillis()).commit();
	}

	public static boolean shouldShowNotification(Context context) {
		SharedPreferences prefs = getPrefs(context);
		long firstUse = prefs.getLong(FIRST_USE_KEY, 0);
		// Every condition must hold: a first use 2 days ago fails the 3-day minimum even after 10
		// launches, and firstUse > 0 keeps an unset time from counting as old enough.
		return !prefs.getBoolean(SHOWN_KEY, false) && SettingsFragment.isRateEnabled(context)
				&& !RateActivity.isRateDialogHideFlagSet(context)
				&& firstUse > 0 && System.currentTimeMillis() - firstUse >= MIN_USE_MILLIS
				&& UsageManager.getLaunchCount(context) >= MIN_LAUNCHES;
	}

	public static void showNotification(Context context) {
		Intent clickIntent = new Intent(context, RateNotificationClickReceiver.class);
		// FLAG_IMMUTABLE is required for PendingIntents from API 31; request code 0 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels are needed from API 26; creating an existing channel again leaves it
			// unchanged.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.rate_notification_text))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());

		// The flag is written after notify, so shouldShowNotification returns false from then on
		// and the reminder is not posted again through this path.
		getPrefs(context).edit().putBoolean(SHOWN_KEY, true).commit();
	}

	/**
	 * The next check, one check interval from now; it replaces one already scheduled.
	 */
	public static void scheduleNotification(Context context) {
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RateNotificationWorker.class)
				.setInitialDelay(CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
				.build();
		try {
			// REPLACE cancels any pending run under WORK_NAME, so repeated calls leave a single
			// scheduled check.
			WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
		} catch (IllegalStateException e) {
			Log.e("RateNotificationHelper", "scheduleNotification failed", e);
		}
	}
}
