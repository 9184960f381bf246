/*
 * Wraps the Play core review API in two steps, a request and a launch. prepareAsync creates the
 * ReviewManager and asks for a ReviewInfo; the completion callback stores it only on success.
 * isPrepared reports whether a ReviewInfo is held, and launchRating uses it up. Until the request
 * has succeeded, launchRating does nothing.
 */
package com.mobile.bizo.rating;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.mobile.bizo.common.Log;

/**
 * The store's in-app review (Play core). prepareAsync requests a review flow ahead of time, so
 * launchRating can show it at once.
 */
public class InAppRatingManager {
	protected static final String TAG = "InAppRatingManager";

	protected ReviewManager reviewManager;
	protected ReviewInfo reviewInfo;

	public void prepareAsync(Activity activity) {
		// Built from the application context, so the manager does not keep the activity passed
		// here.
		reviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
		reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				if (task.isSuccessful()) {
					reviewInfo = task.getResult();
				} else {
					Log.w(TAG, "requestReviewFlow failed", task.getException());
				}
			}
		});
	}

	public boolean isPrepared() {
		return reviewInfo != null;
	}

	public void launchRating(Activity activity) {
		// Before prepareAsync has succeeded, or after a launch, this returns silently; a second
		// launch needs a new prepareAsync.
		if (!isPrepared()) return;
		// A review flow can be launched once.
		ReviewInfo info = reviewInfo;
		reviewInfo = null;
		// reviewManager is non-null here, because reviewInfo is only ever set inside its request's
		// callback.
		reviewManager.launchReviewFlow(activity, info);
	}
}
