/*
 * Keeps an on/off flag for promotions in private shared preferences, decides whether a promotion
 * may appear, schedules a single pending WorkManager job, and posts the promotion notification. A
 * promotion is allowed only for non-pro users with the license check on, and is due once a week
 * has passed since the time UsageManager last stored. recordPromotionShown stores that time and
 * then books the next job a week ahead. Every schedule call uses the same unique work name with
 * REPLACE, so a newer request cancels the pending one. The enabled, allowed and due checks sit in
 * separate methods, since showNotification itself checks none of them.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the promotion work and shows the promotion notification.
 */
public class PromotionManager {

	/**
	 * 7 days in milliseconds, 604,800,000, which still fits in an int before it is widened to
	 * long.
	 */
	public static final long ONE_WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000;

	public static final int MAX_REMINDERS = 4;

	public static final int PENDING_INTENT_REQUEST_CODE = 123422;
	public static final int NOTIFICATION_ID = 11;
	private static final String CHANNEL_ID = "Tattoos";

	public static final String PREFS_NAME = "notifications_prefs";
	public static final String ENABLED_PREF_KEY = "enabled_";

	private static Intent createServiceIntent(Context context, boolean disableNotification) {
		Intent serviceIntent = new Intent(context, PromotionService.class);
		serviceIntent.putExtra("disableNotification", disableNotification);
		return serviceIntent;
	}

	/**
	 * The delay is clamped to at least 1000 ms, so 0 or a negative delay runs after one second.
	 * The flag reaches the worker as input data under "disableNotification". Returns false only
	 * when enqueueing throws IllegalStateException, which is logged.
	 */
	protected static boolean scheduleWork(Context context, long delay, boolean disableNotification) {
		Data.Builder builder = new Data.Builder();
		builder.putBoolean("disableNotification", disableNotification);
		Data data = builder.build();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PromotionWorker.class)
			.setInputData(data)
			.addTag("PromotionWorker")
			.setInitialDelay(Math.max(1000L, delay), TimeUnit.MILLISECONDS)
			.build();

		try {
			// The same unique name with REPLACE means at most one promotion job is pending at a
			// time.
			WorkManager.getInstance(context).enqueueUniqueWork("PromotionWorker", ExistingWorkPolicy.REPLACE, workRequest);
			return true;
		} catch (IllegalStateException e) {
			Log.e("PromotionManager", "dispatchJob failed", e);
			return false;
		}
	}

	private static PendingIntent createPendingIntent(Context context) {
		Intent serviceIntent = createServiceIntent(context, false);
		PendingIntent pendingIntent = PendingIntent.getService(context, PENDING_INTENT_REQUEST_CODE, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true));
		return pendingIntent;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads true when the flag has never been written.
	 */
	public static boolean isEnabled(Context context) {
		return getPrefs(context).getBoolean(ENABLED_PREF_KEY, true);
	}

	/**
	 * Both conditions are required: a pro user never sees promotions, and neither does a build
	 * whose app reports the license check as off.
	 */
	public static boolean shouldShowPromotion(Context context) {
		boolean isLicenseCheckEnabled = ((TattooLibraryApp)context.getApplicationContext()).isLicenseCheckEnabled();
		boolean isSubscribed = AppConsts.isProVersion(context);
		return !isSubscribed && isLicenseCheckEnabled;
	}

	public static boolean isPromotionDue(Context context) {
		long now = System.currentTimeMillis();
		long lastShownAt = UsageManager.getLastPromotionTime(context);
		long timeSinceLast = now - lastShownAt;

		// With a last time 8 days ago the gap exceeds a week and this is true. If the clock moved
		// back before the stored time, the gap is negative, so the result is false.
		return timeSinceLast >= ONE_WEEK_MILLIS;
	}

	public static void recordPromotionShown(Context context) {
		long now = System.currentTimeMillis();
		// The time is stored before scheduling, so the job that runs a week later sees a full week
		// elapsed.
		UsageManager.setLastPromotionTime(context, now);

		scheduleWork(context, ONE_WEEK_MILLIS, false);
	}

	private static void rescheduleAlarm(Context context, long intervalMillis) {
	}

	public static void clearPromotion(Context context) {
		return;
	}

	public static void setEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean(ENABLED_PREF_KEY, enabled);
		// commit writes synchronously before returning; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Shows the notification, does not check if promotions are enabled, etc.
	 */
	public static void showNotification(Context context) {
		// Intent that will be called when clicked on notification
		Intent launchIntent = ((TattooLibraryApp) context.getApplicationContext()).createMainActivityIntent();
		// Marks the launch intent as a launcher entry, as if the app icon had been tapped.
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent with request code 0 take
		// this intent's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true));

		int sdkVersion = Build.VERSION.SDK_INT;

		// The channel is left null here and set below only on Android O and newer, where it is
		// required.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null)
			.setSmallIcon(R.drawable.notification_silhouette_icon)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(context.getString(R.string.promotion_notification_text))
			.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.setDefaults(NotificationCompat.DEFAULT_SOUND)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		//Notification channel should only be created for devices running Android 26
		// (Oreo) or higher.
		if (sdkVersion >= Build.VERSION_CODES.O) {
			//Channel defined with its ID, name and importance
			NotificationChannel mChannel =
				new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			// The channel id must be on the builder before build(), or the notification has no
			// channel on O+.
			builder.setChannelId(CHANNEL_ID);
			mNotifyMgr.createNotificationChannel(mChannel);
		}

		// The fixed id makes each new promotion notification replace the previous one instead of
		// stacking.
		mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
	}

	public static void scheduleDefault( Context context, boolean disableNotification) {
		// 1000 ms matches the minimum delay that scheduleWork enforces anyway.
		scheduleWithDelay(context, disableNotification, 1000);
	}

	/**
	 * @param disableNotification passed to the scheduled work as input data
	 */
	public static void scheduleWithDelay(Context context, boolean disableNotification, long delayMilis) {
		// Whether enqueueing succeeded is not reported to the caller.
		scheduleWork(context, delayMilis, disableNotification);
	}
}
