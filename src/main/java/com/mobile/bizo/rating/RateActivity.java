/*
 * Builds a rate dialog entirely in code and reports the user's answer. show() keeps both listeners
 * in static fields and passes the texts and limits as Intent extras, and onCreate builds the views
 * from those extras. Rate reports to rateListener. It then either opens the store through rateApp
 * or turns the same window into the low-rate state, where Send hands the trimmed feedback to
 * feedbackCallback. The hide flag is kept in the rate_dialog shared preferences and is read with
 * isRateDialogHideFlagSet. Both static listeners are cleared only when the activity really
 * finishes.
 */
package com.mobile.bizo.rating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.R;

/**
 * The rate dialog: the user picks 1-5 stars. A rating above the threshold opens the app's store
 * page; a lower one shows the low-rate message and, with a FeedbackCallback, a feedback field.
 * Once the store page was offered, or "don't show again" was checked, the hide flag is set.
 */
public class RateActivity extends Activity {
	/**
	 * One preferences file holding only the hide flag, which defaults to false when it was never
	 * written.
	 */
	protected static final String PREFERENCES_NAME = "rate_dialog";
	protected static final String HIDE_FLAG_KEY = "hide_flag";
	protected static final String EXTRA_MESSAGE = "message";
	protected static final String EXTRA_LOW_RATE_MESSAGE = "lowRateMessage";
	protected static final String EXTRA_THRESHOLD = "threshold";
	protected static final String EXTRA_MAX_FEEDBACK_LENGTH = "maxFeedbackLength";
	protected static final String EXTRA_HIDE_TEXT = "hideText";
	protected static final String EXTRA_RATE_TEXT = "rateText";
	protected static final String EXTRA_HIDE_CHECKBOX = "hideCheckbox";

	public interface FeedbackCallback {
		void onFeedback(Context context, int rating, String feedback);
	}

	// Listeners can't travel in an Intent: show() leaves them here for the started activity.
	protected static OnRateListener rateListener;
	/**
	 * Besides receiving feedback, this decides whether the low-rate state shows the feedback field
	 * and the Send button at all.
	 */
	protected static FeedbackCallback feedbackCallback;

	protected TextView messageView;
	protected RatingBar ratingBar;
	protected CheckBox hideCheckBox;
	protected EditText feedbackText;
	protected Button hideButton, rateButton, sendButton;
	/**
	 * Stored by the Rate click, so Send reports the same stars that decided the low-rate path.
	 */
	protected int rating;

	public static void show(Activity activity, String message, String lowRateMessage, int threshold, int maxFeedbackLength,
			String hideText, String rateText, boolean hideCheckbox, OnRateListener rateListener, FeedbackCallback feedbackCallback) {
		// The fields are static, so only one dialog's listeners are held at a time, and a later
		// show() replaces them.
		RateActivity.rateListener = rateListener;
		RateActivity.feedbackCallback = feedbackCallback;
		activity.startActivity(new Intent(activity, RateActivity.class).putExtra(EXTRA_MESSAGE, message)
			.putExtra(EXTRA_LOW_RATE_MESSAGE, lowRateMessage).putExtra(EXTRA_THRESHOLD, threshold)
			.putExtra(EXTRA_MAX_FEEDBACK_LENGTH, maxFeedbackLength).putExtra(EXTRA_HIDE_TEXT, hideText)
			.putExtra(EXTRA_RATE_TEXT, rateText).putExtra(EXTRA_HIDE_CHECKBOX, hideCheckbox));
	}

	public static void setRateDialogHideFlag(Context context, boolean hide) {
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(HIDE_FLAG_KEY, hide).apply();
	}

	public static boolean isRateDialogHideFlagSet(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(HIDE_FLAG_KEY, false);
	}

	/**
	 * Opens the app's store page; returns whether a store could open it. The hide flag is set
	 * either way.
	 */
	public static boolean rateApp(Context context) {
		// The flag is set before the store lookup, so the dialog is marked as handled even when no
		// store can open the page.
		setRateDialogHideFlag(context, true);
		String packageName = context.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			// With neither target resolvable, nothing is started and the caller gets false.
			if (intent.resolveActivity(context.getPackageManager()) == null) return false;
		}
		context.startActivity(intent);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that the window is created as a dialog.
		setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		// Converts 16dp to pixels; at density 2.0 the padding is 32 px on each side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		messageView = new TextView(this);
		messageView.setText(intent.getStringExtra(EXTRA_MESSAGE));
		root.addView(messageView);
		ratingBar = new RatingBar(this);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		LinearLayout.LayoutParams starsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		starsParams.gravity = Gravity.CENTER_HORIZONTAL;
		root.addView(ratingBar, starsParams);
		// When the extra asks to hide the checkbox, hideCheckBox stays null, and isHideChecked and
		// onRateClicked handle that case.
		if (!intent.getBooleanExtra(EXTRA_HIDE_CHECKBOX, false)) {
			hideCheckBox = new CheckBox(this);
			hideCheckBox.setText(R.string.rating_dont_show_again);
			root.addView(hideCheckBox);
		}
		feedbackText = new EditText(this);
		feedbackText.setHint(R.string.rating_feedback_hint);
		feedbackText.setMinLines(3);
		// Caps the typed length. It falls back to 2000 only if the extra is missing, which never
		// happens through show().
		feedbackText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(intent.getIntExtra(EXTRA_MAX_FEEDBACK_LENGTH, 2000)) });
		// Kept hidden until a low rating reveals it, and only if a feedbackCallback exists.
		feedbackText.setVisibility(View.GONE);
		root.addView(feedbackText);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setGravity(Gravity.END);
		hideButton = addButton(buttons, intent.getStringExtra(EXTRA_HIDE_TEXT), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing without the box checked leaves the flag as it was, so the dialog may be
				// shown again.
				if (isHideChecked()) setRateDialogHideFlag(RateActivity.this, true);
				finish();
			}
		});
		rateButton = addButton(buttons, intent.getStringExtra(EXTRA_RATE_TEXT), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRateClicked();
			}
		});
		sendButton = addButton(buttons, getString(R.string.rating_feedback_send), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendClicked();
			}
		});
		// Send shares the button row with Hide and Rate and appears only in the low-rate state.
		sendButton.setVisibility(View.GONE);
		root.addView(buttons);
		setContentView(root);
	}

	protected Button addButton(ViewGroup parent, CharSequence text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		parent.addView(button);
		return button;
	}

	protected boolean isHideChecked() {
		return hideCheckBox != null && hideCheckBox.isChecked();
	}

	protected void onRateClicked() {
		// With step size 1, the float rating is a whole number from 0 to 5; it is 0 when no star
		// was touched.
		rating = (int) ratingBar.getRating();
		boolean checked = isHideChecked();
		// The listener hears the rating before the dialog decides between the store and feedback.
		if (rateListener != null) rateListener.onRate(rating, checked);
		if (checked) setRateDialogHideFlag(this, true);
		// Example: threshold 3 sends 4 and 5 to the store, while 0 to 3 take the low-rate path.
		// Without the extra the threshold is -1, so every rating, even 0, goes to the store.
		if (rating > getIntent().getIntExtra(EXTRA_THRESHOLD, -1)) {
			// rateApp sets the hide flag itself; its false result, meaning no store was found, is
			// ignored and the dialog still closes.
			rateApp(this);
			finish();
			return;
		}
		// The same window switches to the low-rate message. Only the Hide button, and Send when
		// there is a callback, stay visible.
		messageView.setText(getIntent().getStringExtra(EXTRA_LOW_RATE_MESSAGE));
		ratingBar.setVisibility(View.GONE);
		if (hideCheckBox != null) hideCheckBox.setVisibility(View.GONE);
		rateButton.setVisibility(View.GONE);
		if (feedbackCallback != null) {
			feedbackText.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		}
	}

	protected void onSendClicked() {
		String feedback = feedbackText.getText().toString().trim();
		// Blank or whitespace-only feedback is dropped silently. The application context is passed
		// so the callback's work need not hold this activity.
		if (feedback.length() > 0) feedbackCallback.onFeedback(getApplicationContext(), rating, feedback);
		finish();
	}

	@Override
	protected void onDestroy() {
		// isFinishing is false when the activity is destroyed to be recreated, for example on
		// rotation, so the listeners survive for the new instance.
		if (isFinishing()) {
			rateListener = null;
			feedbackCallback = null;
		}
		super.onDestroy();
	}
}
