/*
 * A SeekBar with no behavior of its own; the three constructors pass straight to the superclass,
 * so it can be built in code or inflated from layout XML.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The horizontal seek bar of the simple editor's option panel.
 */
public class OptionSeekBar extends SeekBar {
	public OptionSeekBar(Context context) { super(context); }
	public OptionSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }
	public OptionSeekBar(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
