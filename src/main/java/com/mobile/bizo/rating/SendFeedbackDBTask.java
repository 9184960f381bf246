/*
 * Inserts one feedback row off the main thread and reports SUCCESS or ERROR back on the main
 * thread. The constructor keeps only the application context and the row's values. doInBackground
 * opens feedback.db through FeedbackDatabase, which creates the table on first open. It inserts
 * the app name, rating, text and current time, and closes the helper whatever happens.
 * onPostExecute then passes the result to the optional callback.
 */
package com.mobile.bizo.rating;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.mobile.bizo.common.Log;

/**
 * Stores the feedback written in the rate dialog in the local feedback database.
 */
public class SendFeedbackDBTask extends AsyncTask<Void, Void, SendFeedbackDBTask.FeedbackResult> {
	protected static final String TAG = "SendFeedbackDBTask";
	public static final String DATABASE_NAME = "feedback.db";
	public static final String TABLE = "feedback";

	public enum FeedbackResult {
		SUCCESS, ERROR
	}

	public interface FeedbackSendCallback {
		void onResult(FeedbackResult result);
	}

	protected static class FeedbackDatabase extends SQLiteOpenHelper {
		public FeedbackDatabase(Context context) {
			// Schema version 1 with an empty onUpgrade, so opening the database never runs any
			// migration.
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is AUTOINCREMENT, so each insert gets a new increasing id; time holds epoch
			// milliseconds.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT, rating INTEGER, feedback TEXT, time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	protected final Context context;
	protected final String appName;
	protected final int rating;
	protected final String feedback;
	protected final FeedbackSendCallback callback;

	public SendFeedbackDBTask(Context context, String appName, int rating, String feedback, FeedbackSendCallback callback) {
		// Only the application context is kept, so a task still running does not hold the calling
		// activity.
		this.context = context.getApplicationContext();
		this.appName = appName;
		this.rating = rating;
		this.feedback = feedback;
		this.callback = callback;
	}

	@Override
	protected FeedbackResult doInBackground(Void... params) {
		FeedbackDatabase database = new FeedbackDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("app", appName);
			values.put("rating", rating);
			values.put("feedback", feedback);
			values.put("time", System.currentTimeMillis());
			// insert() reports failure by returning -1 rather than throwing; both failure forms
			// end in ERROR.
			return database.getWritableDatabase().insert(TABLE, null, values) != -1 ? FeedbackResult.SUCCESS : FeedbackResult.ERROR;
		} catch (Exception e) {
			Log.e(TAG, "storing feedback failed", e);
			return FeedbackResult.ERROR;
		} finally {
			// Closed in finally, so the helper is closed after success, after a -1 result and
			// after an exception.
			database.close();
		}
	}

	@Override
	protected void onPostExecute(FeedbackResult result) {
		// The callback is optional; with none, the result is dropped.
		if (callback != null) callback.onResult(result);
	}
}
