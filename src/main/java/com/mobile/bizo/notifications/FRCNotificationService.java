/*
 * WorkManager worker that shows one notification built from a remote config string.
 * scheduleNotification enqueues a one-time run that carries the config key. doWork reads the value
 * through FirebaseHelper, parses the title and text, checks isEligible, then posts with the
 * subclass's icon and id. Subclasses may override readData, isEligible or buildIntent to change
 * the source, the conditions or what a tap opens.
 */
package com.mobile.bizo.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * A notification whose content is a remote config value: a JSON object with "title" and "text"
 * under the key given to scheduleNotification. Shown once, after the delay, when eligible.
 */
public abstract class FRCNotificationService extends Worker {
	protected static final String TAG = "FRCNotificationService";
	protected static final String CONFIG_KEY = "configKey";
	/**
	 * All such notifications use one channel, created before each post on API 26 and later.
	 */
	protected static final String CHANNEL_ID = "frc_notifications";

	public static class NotificationData {
		public final String title;
		public final String text;

		public NotificationData(String title, String text) {
			this.title = title;
			this.text = text;
		}
	}

	public FRCNotificationService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	/**
	 * Schedules serviceClass to run once after the delay, replacing work of the same name.
	 * constraints may be null.
	 */
	public static boolean scheduleNotification(Context context, Class<? extends FRCNotificationService> serviceClass, long delay,
			TimeUnit unit, String configKey, String workName, Constraints constraints) {
		OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(serviceClass).setInitialDelay(delay, unit)
			.setInputData(new Data.Builder().putString(CONFIG_KEY, configKey).build());
		if (constraints != null) builder.setConstraints(constraints);
		try {
			// REPLACE under one workName means a new schedule cancels a pending one and restarts
			// the delay.
			WorkManager.getInstance(context).enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, builder.build());
			return true;
		} catch (Exception e) {
			Log.e(TAG, "scheduling " + workName + " failed", e);
			return false;
		}
	}

	@NonNull
	@Override
	public Result doWork() {
		Context context = getApplicationContext();
		NotificationData data = readData(context, getInputData().getString(CONFIG_KEY));
		if (data != null && isEligible(context, data)) {
			showNotification(context, data);
		}
		// Success is returned even when nothing was shown, so the work is not retried.
		return Result.success();
	}

	protected NotificationData readData(Context context, String configKey) {
		// A missing key or an empty value gives null, and no notification is shown.
		String value = configKey != null ? FirebaseHelper.getFCMString(context, configKey, null) : null;
		if (TextUtils.isEmpty(value)) return null;
		try {
			JSONObject json = new JSONObject(value);
			// optString gives an empty string for a missing field, which isEligible then rejects.
			return new NotificationData(json.optString("title"), json.optString("text"));
		} catch (JSONException e) {
			Log.w(TAG, "bad notification config " + configKey, e);
			return null;
		}
	}

	protected boolean isEligible(Context context, NotificationData data) {
		return !TextUtils.isEmpty(data.title) && !TextUtils.isEmpty(data.text)
			&& NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/** Opens the app. */
	protected Intent buildIntent(Context context, NotificationData data) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			// Used when the package has no launch activity: a launcher intent pinned to this
			// package.
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		}
		return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	protected abstract int getIconResId();

	protected abstract int getNotificationId();

	protected void showNotification(Context context, NotificationData data) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists again does no harm; its name is the app's
			// label.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The notification id doubles as the request code, which keeps each subclass's pending
		// intent separate, and FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), buildIntent(context, data),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// setAutoCancel removes the notification when it is tapped.
		manager.notify(getNotificationId(), new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(getIconResId())
			.setContentTitle(data.title).setContentText(data.text).setContentIntent(pendingIntent).setAutoCancel(true).build());
	}
}
