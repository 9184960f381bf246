/*
 * An immutable row for the pick-image dialog: the icon and label to show, and the Runnable to run
 * when the row is chosen, all fixed at construction.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.drawable.Drawable;

/**
 * One row of the pick-image dialog: an app (or the users' content) and what choosing it does.
 */
public class PickImageItem {

	private final Drawable icon;
	private final String label;
	private final Runnable action;

	public PickImageItem(Drawable icon, String label, Runnable action) {
		this.icon = icon;
		this.label = label;
		this.action = action;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getLabel() {
		return label;
	}

	public Runnable getAction() {
		return action;
	}
}
