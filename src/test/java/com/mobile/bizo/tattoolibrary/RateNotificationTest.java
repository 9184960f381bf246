/*
 * Follows the rate reminder in RateNotificationHelper from first use to tapping the notification.
 * Three launches make a check due but not yet a notification. Moving the stored first-use and
 * last-check times three days back makes exactly one notification show. Sending its content intent
 * sets RateActivity's hide flag. The helper keeps its state in the preferences from getPrefs,
 * which the test edits directly through the two key constants.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.mobile.bizo.rating.RateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RateNotificationTest {

	@Test
	public void remindsOnceAfterThreeDaysOfUseAndItsTapMarksTheAppRated() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RateNotificationHelper.updateState(app);
		for (int i = 0; i < 3; i++) {
			UsageManager.incrementLaunchCount(app);
		}
		assertTrue(RateNotificationHelper.isCheckDue(app));
		// Once marked checked, the check is no longer due. On the same day shouldShowNotification
		// stays false.
		RateNotificationHelper.markChecked(app);
		assertFalse(RateNotificationHelper.isCheckDue(app));
		assertFalse(RateNotificationHelper.shouldShowNotification(app));

		// three days on: the first use and the last check are that far back
		long threeDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
		RateNotificationHelper.getPrefs(app).edit().putLong(RateNotificationHelper.FIRST_USE_KEY, threeDaysAgo)
				.putLong(RateNotificationHelper.LAST_CHECK_KEY, threeDaysAgo).commit();
		assertTrue(RateNotificationHelper.isCheckDue(app));
		assertTrue(RateNotificationHelper.shouldShowNotification(app));
		RateNotificationHelper.showNotification(app);
		// After showNotification the reminder is no longer wanted, so it appears only once.
		assertFalse(RateNotificationHelper.shouldShowNotification(app));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
		// The intent's effect runs on the main looper, which is idled before the hide flag is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RateActivity.isRateDialogHideFlagSet(app));
	}
}
