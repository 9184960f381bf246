/*
 * Counts the installed activities that can answer an image pick request.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;

/**
 * Which gallery apps are there to pick an image from.
 */
public class GalleryAppHelper {

	/**
	 * How many activities take an image pick (ACTION_PICK of image/*).
	 */
	public static int countPickActivities(Context context) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// Flags 0 also counts activities that lack CATEGORY_DEFAULT.
		return context.getPackageManager().queryIntentActivities(intent, 0).size();
	}
}
