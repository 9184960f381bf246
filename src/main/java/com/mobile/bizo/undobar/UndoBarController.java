/*
 * Shows a timed bar with a message and an undo button at the bottom of an activity's content view.
 * UndoBar is set up through chained setters; show() attaches it and posts a delayed hide on a
 * main-thread Handler. Undo, clear() and the timed hide each go through remove(), which cancels
 * the pending hide and detaches the view, so one showing ends in at most one listener call.
 */
package com.mobile.bizo.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.R;

/**
 * A bar at the bottom of an activity with a message and an undo button. It hides itself after
 * its style's duration.
 */
public class UndoBarController {
	/** The undo style: an undo button, shown for 5 seconds. */
	public static final Style UNDOSTYLE = new Style(5000);

	/**
	 * Duration is in milliseconds, as show() hands it straight to Handler.postDelayed.
	 */
	public static class Style {
		protected final long duration;

		public Style(long duration) {
			this.duration = duration;
		}
	}

	public interface AdvancedUndoListener {
		/** Undo was pressed. */
		void onUndo(Parcelable token);
		/** The bar was cleared by UndoBar.clear(). */
		void onClear(Parcelable[] tokens);
		/** The bar hid itself after its duration. */
		void onHide(Parcelable token);
	}

	public static class UndoBar {
		protected final Activity activity;
		protected final Handler handler = new Handler(Looper.getMainLooper());
		protected final LinearLayout layout;
		protected final TextView messageView;
		protected Style style = UNDOSTYLE;
		protected AdvancedUndoListener listener;
		protected Parcelable token;

		/**
		 * remove() returns false when undo or clear() already detached the bar, so onHide never
		 * follows another callback.
		 */
		protected final Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				if (remove() && listener != null) listener.onHide(token);
			}
		};

		public UndoBar(Activity activity) {
			this.activity = activity;
			// 8 dp converted to pixels; e.g. at density 2.0 the padding is 16 px, and the left
			// edge gets twice that.
			float density = activity.getResources().getDisplayMetrics().density;
			int padding = (int) (8 * density);
			layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setBackgroundColor(0xE0323232);
			layout.setPadding(2 * padding, padding, padding, padding);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			layout.setLayoutParams(params);
			messageView = new TextView(activity);
			messageView.setTextColor(Color.WHITE);
			// Zero width with weight 1 gives the message all the space the button leaves, pushing
			// the button to the right edge.
			layout.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Button undoButton = new Button(activity);
			undoButton.setText(R.string.undobar_undo);
			undoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (remove() && listener != null) listener.onUndo(token);
				}
			});
			layout.addView(undoButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/** The message, a string resource. */
		public UndoBar message(int messageRes) {
			messageView.setText(messageRes);
			return this;
		}

		public UndoBar style(Style style) {
			this.style = style;
			return this;
		}

		public UndoBar listener(AdvancedUndoListener listener) {
			this.listener = listener;
			return this;
		}

		public LinearLayout getLayout() {
			return layout;
		}

		/** Shows the bar; showing it again restarts its duration. */
		public void show() {
			// Cancelling first restarts the timer: shown at 0 s and again at 3 s with the 5 s
			// style, the bar hides at 8 s, not 5 s.
			handler.removeCallbacks(hideRunnable);
			// Re-showing a bar that is still attached only restarts the timer; adding a view that
			// already has a parent would throw.
			if (layout.getParent() == null) {
				ViewGroup content = activity.findViewById(android.R.id.content);
				content.addView(layout);
			}
			handler.postDelayed(hideRunnable, style.duration);
		}

		/** Hides the bar at once; its listener's onClear() is called if it was shown. */
		public void clear() {
			if (remove() && listener != null) listener.onClear(new Parcelable[] { token });
		}

		protected boolean remove() {
			handler.removeCallbacks(hideRunnable);
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent == null) return false;
			parent.removeView(layout);
			return true;
		}
	}
}
