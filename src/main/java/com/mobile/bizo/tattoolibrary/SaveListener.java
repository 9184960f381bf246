package com.mobile.bizo.tattoolibrary;

import android.graphics.RectF;

/**
 * The text label (watermark) drawn into a saved photo. bounds are fractions of the picture size,
 * gravity holds the Gravity flags that place the text in them.
 */
public class SaveListener {
	public String text;
	public RectF bounds;
	public int gravity;
	public int outlineColor;
	public int textColor;

	/**
	 * Only text and bounds are required; gravity and the two colors are not checked and stay 0
	 * unless set.
	 */
	public boolean hasContent() { return text != null && bounds != null; }
}
