/*
 * Drives RateActivity through one rating. showDialog starts it from a plain host activity, sets
 * the stars and presses rate, recording the onRate rating and the feedback task's result in calls.
 * A rating of 2 keeps the dialog open for feedback, which SendFeedbackDBTask stores in its
 * database. A rating of 4 finishes the dialog and sets the hide flag.
 */
package com.mobile.bizo.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {
	/**
	 * Ratings from onRate and FeedbackResult values from the task, in arrival order.
	 */
	private final List<Object> calls = new ArrayList<Object>();
	/**
	 * Kept so the test can wait on the background task with get().
	 */
	private SendFeedbackDBTask task;

	private RateActivity showDialog(int stars) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		RateActivity.show(host, "Rate us", "Sorry", 3, 2000, "Later", "Rate", false, new OnRateListener() {
			@Override public void onRate(int rating, boolean checked) { calls.add(rating); }
		}, new RateActivity.FeedbackCallback() {
			@Override public void onFeedback(Context context, int rating, String feedback) {
				task = new SendFeedbackDBTask(context, "tattoo", rating, feedback, new SendFeedbackDBTask.FeedbackSendCallback() {
					@Override public void onResult(SendFeedbackDBTask.FeedbackResult result) { calls.add(result); }
				});
				task.execute();
			}
		});
		// show() only starts an activity from the host, so the test builds RateActivity from the
		// intent the host recorded.
		RateActivity dialog = Robolectric.buildActivity(RateActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		dialog.ratingBar.setRating(stars);
		dialog.rateButton.performClick();
		return dialog;
	}

	@Test
	public void lowRatingFeedbackIsStored() throws Exception {
		RateActivity dialog = showDialog(2);
		assertFalse(dialog.isFinishing());
		// The surrounding spaces are trimmed before storing, as the row check shows.
		dialog.feedbackText.setText(" more fonts ");
		dialog.sendButton.performClick();
		// get() waits for the database write, and idling then delivers onResult on the main
		// thread.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.<Object>asList(2, SendFeedbackDBTask.FeedbackResult.SUCCESS), calls);
		assertFalse(RateActivity.isRateDialogHideFlagSet(dialog));
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dialog.getDatabasePath(SendFeedbackDBTask.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT app, rating, feedback FROM feedback", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("tattoo 2 more fonts", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
			// Exactly one row was written.
			assertFalse(c.moveToNext());
		}
	}

	@Test
	public void ratingAboveTheThresholdGoesToTheStoreAndHidesTheDialog() {
		RateActivity dialog = showDialog(4);
		assertTrue(dialog.isFinishing());
		assertTrue(RateActivity.isRateDialogHideFlagSet(dialog));
		assertEquals(Arrays.<Object>asList(4), calls);
	}
}
