/*
 * Builds the advanced editor's tutorial from string resources: each getter reads the text of one
 * page, and createDialog wraps a text in an unshown message dialog. Only the caller knows the page
 * order, because it opens the next page from the listener it passes in.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The advanced editor's tutorial: part one has three pages, part two five. Each page is shown as
 * a dialog, and the caller chains the pages through the dismiss listener.
 */
public class TutorialManager {
	public static enum TutorialPart { FIRST, SECOND }

	/**
	 * Returns the dialog without showing it, so the caller must call show itself.
	 */
	public static Dialog createDialog(Activity activity, String page, DialogInterface.OnDismissListener dismissListener) {
		// The OK button has no click listener of its own: pressing it just closes the dialog.
		// Closing by any route (OK, back, or a touch outside) fires the dismiss listener, so the
		// next page opens whichever way the user leaves.
		AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(page).setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnDismissListener(dismissListener);
		return dialog; }

	public static String getFirstPartPage1(Activity activity) { return activity.getString(R.string.tutorial_first_page1); }
	public static String getFirstPartPage2(Activity activity) { return activity.getString(R.string.tutorial_first_page2); }
	public static String getFirstPartPage3(Activity activity) { return activity.getString(R.string.tutorial_first_page3); }
	public static String getSecondPartPage1(Activity activity) { return activity.getString(R.string.tutorial_second_page1); }
	public static String getSecondPartPage2(Activity activity) { return activity.getString(R.string.tutorial_second_page2); }
	public static String getSecondPartPage3(Activity activity) { return activity.getString(R.string.tutorial_second_page3); }
	public static String getSecondPartPage4(Activity activity) { return activity.getString(R.string.tutorial_second_page4); }
	public static String getSecondPartPage5(Activity activity) { return activity.getString(R.string.tutorial_second_page5); }
}
