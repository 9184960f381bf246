/*
 * Callback that RateActivity calls when Rate is pressed, before it acts on the rating.
 */
package com.mobile.bizo.rating;

/**
 * Told the rating the user gave in the rate dialog, and whether "don't show again" was checked.
 */
public interface OnRateListener {
	void onRate(int rating, boolean checked);
}
