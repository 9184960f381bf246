/*
 * A TextFitTextView styled as a button through the default button style attribute.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button whose text shrinks to fit, like TextFitTextView.
 */
public class TextFitButton extends TextFitTextView {

	public TextFitButton(Context context) {
		this(context, null);
	}

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.buttonStyle);
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		// Accessibility services announce it as a button, not as plain text.
		return android.widget.Button.class.getName();
	}
}
