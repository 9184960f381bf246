package com.mobile.bizo.tattoolibrary;

import android.graphics.RectF;

/**
 * The text label (watermark) drawn into a saved photo. bounds are fractions of the picture size,
 * fontSize holds the Gravity flags that place the text in them, maxLines the fill colour and
 * minLines the outline colour.
 */
public class SaveListener {
	public String text;
	public RectF bounds;
	public int fontSize;
	public int minLines;
	public int maxLines;

	public boolean hasContent() { return text != null && bounds != null; }
}
