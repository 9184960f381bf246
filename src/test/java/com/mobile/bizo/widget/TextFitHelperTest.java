/*
 * Checks that a TextFitTextView shrinks its text only as far as it must to fit one line in its
 * width. It also checks that views grouped in a TextFitHelper, added or linked, all end up at the
 * same size.
 */
package com.mobile.bizo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFitHelperTest {

	/**
	 * Each view starts at 60 px with a 60 px cap and one line, so any smaller size after layout
	 * comes from fitting.
	 */
	private static TextFitTextView view(String text) {
		TextFitTextView view = new TextFitTextView(RuntimeEnvironment.getApplication());
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
		view.setMaxSize(60);
		view.setMaxLines(1);
		view.setText(text);
		return view;
	}

	@Test
	public void picksTheLargestFittingSizeAndSyncsTheHelpersViews() {
		TextFitTextView alone = view("ok"), longText = view("a rather long label"), shortText = view("ok"),
			linked = view("an even longer linked label text");
		TextFitHelper helper = new TextFitHelper();
		helper.addViews(longText, shortText);
		helper.addLinkedView(linked);
		// Sizes are read only after this 200 by 100 px layout gives each view its width.
		for (TextFitTextView v : new TextFitTextView[] { alone, longText, shortText, linked }) v.layout(0, 0, 200, 100);

		// "ok" fits at the cap, so a view in no helper keeps 60.
		assertEquals(60, alone.getTextSize(), 0);
		float size = longText.getTextSize();
		assertTrue(size < 60);
		assertTrue(longText.getPaint().measureText("a rather long label") <= 200);
		// One pixel more no longer fits in 200 px, so size is the largest fitting whole-pixel
		// size.
		longText.getPaint().setTextSize(size + 1);
		assertTrue(longText.getPaint().measureText("a rather long label") > 200);
		// The linked view follows the added views' size even though its own text would need less.
		assertEquals(size, shortText.getTextSize(), 0);
		assertEquals(size, linked.getTextSize(), 0);
	}
}
