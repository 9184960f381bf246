/*
 * Groups TextFitTextViews so they share one text size. Fitted views report to onFit through their
 * fitText, which measures that view against the current shared size and pushes any smaller result
 * to every fitted and linked view; Float.MAX_VALUE marks that no size is known yet.
 */
package com.mobile.bizo.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the text sizes of its views in step: all of them get the smallest size at which each
 * added view's text fits. Linked views follow that size without limiting it. The shared size
 * only shrinks, until resetTextSize.
 */
public class TextFitHelper {
	protected final List<TextFitTextView> views = new ArrayList<TextFitTextView>();
	protected final List<TextFitTextView> linkedViews = new ArrayList<TextFitTextView>();
	protected float textSize;

	public TextFitHelper() {
		this(Float.MAX_VALUE);
	}

	/** maxSize: the largest text size in pixels. */
	public TextFitHelper(float maxSize) {
		this.textSize = maxSize;
	}

	public void add(TextFitTextView view) {
		addView(view);
	}

	/**
	 * Duplicates are skipped, so refitting a recycled view through fit() never grows the list.
	 */
	public void addView(TextFitTextView view) {
		if (!views.contains(view)) views.add(view);
		view.helper = this;
		onFit(view);
	}

	public void addViews(TextFitTextView... views) {
		for (TextFitTextView view : views) addView(view);
	}

	public void addLinkedView(TextFitTextView view) {
		if (!linkedViews.contains(view)) linkedViews.add(view);
		view.helper = this;
		if (textSize != Float.MAX_VALUE) view.applyTextSize(textSize);
	}

	/** Fits the view, e.g. a recycled list row after its text was set. */
	public void fit(TextFitTextView view) {
		addView(view);
	}

	public void syncTextSizes(TextFitTextView... views) {
		addViews(views);
	}

	/** Fitting starts again from size (pixels). */
	public void resetTextSize(int size) {
		textSize = size;
		for (TextFitTextView view : views) view.fitText();
	}

	protected void onFit(TextFitTextView view) {
		if (!views.contains(view)) {
			// A linked view keeps the shared size.
			if (textSize != Float.MAX_VALUE) view.applyTextSize(textSize);
			return;
		}
		// computeFitSize also caps at the view's own maxSize. With the default helper, views
		// fitting at 30 and then 24 px leave both at 24 px.
		float size = view.computeFitSize(textSize);
		// -1 means the view is not laid out yet; the shared size stays as it was.
		if (size <= 0) return;
		textSize = Math.min(textSize, size);
		for (TextFitTextView v : views) v.applyTextSize(textSize);
		for (TextFitTextView v : linkedViews) v.applyTextSize(textSize);
	}
}
