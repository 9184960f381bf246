/*
 * Shrinks a TextView's text by binary search until it fits the content area. Size changes, text
 * changes and the two setters call fitText, which either fits alone against maxSize or hands off
 * to the TextFitHelper so the group shares a size; applyTextSize sets the result in pixels.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView whose text size shrinks until the text fits its bounds. The size it starts from is
 * the size set in the layout, or setMaxSize. A TextFitHelper it belongs to keeps its size in step
 * with the helper's other views.
 */
public class TextFitTextView extends TextView {
	protected static final float MIN_SIZE = 1f;
	protected static final float PRECISION = 0.5f;

	protected float maxSize;
	protected boolean fitOnlyHeight;
	protected TextFitHelper helper;

	public TextFitTextView(Context context) {
		this(context, null);
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Read after super so the size from attributes or style becomes the ceiling for all later
		// fits.
		maxSize = getTextSize();
	}

	/** The largest text size in pixels. */
	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
		fitText();
	}

	/** With true, only the height of the shown lines has to fit; the width is left free. */
	public void setFitOnlyHeight(boolean fitOnlyHeight) {
		this.fitOnlyHeight = fitOnlyHeight;
		fitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a real change of size refits, so a layout pass that keeps the bounds costs no
		// measuring.
		if (w != oldw || h != oldh) fitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Also called from the TextView constructor, before maxSize is set.
		if (maxSize > 0) fitText();
	}

	/**
	 * Fits the text to the current bounds. Does nothing before the view has been laid out.
	 */
	protected void fitText() {
		if (helper != null) {
			helper.onFit(this);
		} else {
			float size = computeFitSize(maxSize);
			if (size > 0) applyTextSize(size);
		}
	}

	/**
	 * The largest size up to limit at which the text fits, or -1 while the view has no size yet.
	 */
	protected float computeFitSize(float limit) {
		// Compound padding also covers drawables beside the text, leaving only the area text can
		// use.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0) return -1;
		limit = Math.min(limit, maxSize);
		// Fitting at the limit returns at once; e.g. a limit of 40 that fails searches 1..40, and
		// seven halvings bring the gap under 0.5.
		if (fits(limit, width, height)) return limit;
		float low = MIN_SIZE, high = limit;
		while (high - low > PRECISION) {
			float mid = (low + high) / 2;
			if (fits(mid, width, height)) low = mid; else high = mid;
		}
		// low only ever holds a size that fit, or MIN_SIZE when none did, so the result errs
		// small.
		return low;
	}

	protected boolean fits(float size, int width, int height) {
		// A copy of the paint, so trial sizes never touch the size the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		CharSequence text = getText();
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
			getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		int maxLines = getMaxLines();
		// Without a positive line cap every wrapped line counts as shown.
		int lines = maxLines > 0 ? Math.min(layout.getLineCount(), maxLines) : layout.getLineCount();
		if (!fitOnlyHeight) {
			if (lines < layout.getLineCount()) return false;
			// A word wider than the view would be broken inside the word.
			for (String word : text.toString().split("\\s+")) {
				if (paint.measureText(word) > width) return false;
			}
		}
		// A wrap_content height grows with the text, so it never limits the size.
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) return true;
		// getLineTop(lines) is where the line after the last shown one starts, so it is the height
		// of the shown lines.
		return layout.getLineTop(lines) <= height;
	}

	protected void applyTextSize(float size) {
		if (getTextSize() != size) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
