/*
 * Static helpers for views, PendingIntent flags, app info and logging. adjustTextSize either sizes
 * a text view at once or waits on a one-shot layout listener until the view has a height; then
 * applyTextSize sets the pixel size and runs the callback.
 */
package com.mobile.bizo.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Util {

	public static float pxFromDp(Context context, float dp) {
		// Scales by the display density: 10dp at a density of 2 gives 20px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static void adjustTextSize(TextView textView, float heightRatio) {
		// Float.MAX_VALUE means no size cap, and null means no callback.
		adjustTextSize(textView, heightRatio, Float.MAX_VALUE, null);
	}

	/**
	 * Sets the text size to heightRatio of the view's height, at most maxSizePx. A view not laid
	 * out yet is sized once its height is known; onAdjusted (may be null) runs after that.
	 */
	public static void adjustTextSize(final TextView textView, final float heightRatio, final float maxSizePx, final Runnable onAdjusted) {
		if (textView.getHeight() > 0) {
			applyTextSize(textView, heightRatio, maxSizePx, onAdjusted);
			return;
		}
		textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (bottom - top > 0) {
					// The listener removes itself at the first nonzero height, so later layouts
					// don't resize the text again.
					v.removeOnLayoutChangeListener(this);
					applyTextSize(textView, heightRatio, maxSizePx, onAdjusted);
				}
			}
		});
	}

	private static void applyTextSize(TextView textView, float heightRatio, float maxSizePx, Runnable onAdjusted) {
		// Example: height 200px, ratio 0.3, max 48 gives min(48, 60) = 48px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(maxSizePx, textView.getHeight() * heightRatio));
		if (onAdjusted != null) {
			onAdjusted.run();
		}
	}

	/**
	 * FLAG_MUTABLE/FLAG_IMMUTABLE where the platform knows them (mutability must be stated from API
	 * 31), else 0.
	 */
	public static int getPendingIntentMutabilityFlag(boolean mutable) {
		if (mutable) {
			// FLAG_MUTABLE exists from API 31 and FLAG_IMMUTABLE from API 23; older releases get
			// 0, and their pending intents are mutable by default.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		}
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 when the app's own package info can't be found.
			return 0;
		}
	}

	public static double log2(double value) {
		// Uses the quotient of natural logs: log2(8) = 2.079 / 0.693 = 3. An input of 0 gives
		// negative infinity and a negative input gives NaN.
		return Math.log(value) / Math.log(2);
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Clicks that come less than minIntervalMs after the last accepted one are dropped, so a
	 * double tap doesn't run the action twice.
	 */
	public static void setOnMultiClickProtectedListener(View view, final View.OnClickListener listener, final int minIntervalMs) {
		view.setOnClickListener(new View.OnClickListener() {
			private long lastClickTime;

			@Override
			public void onClick(View v) {
				long now = SystemClock.elapsedRealtime();
				// A lastClickTime of 0 means no click has been accepted yet. elapsedRealtime is
				// monotonic, so clock changes don't affect the interval. Example: interval 500 ms,
				// clicks at 1000 and 1300 ms: the second click is dropped.
				if (lastClickTime != 0 && now - lastClickTime < minIntervalMs) {
					return;
				}
				lastClickTime = now;
				listener.onClick(v);
			}
		});
	}
}
