/*
 * Checks under Robolectric that an undo bar shown on an activity comes off the view hierarchy in
 * two ways: when its undo control is clicked, and when its display time runs out. It also checks
 * that the shared listener records exactly one undo and one hide across both bars and never a
 * clear.
 */
package com.mobile.bizo.undobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UndoBarControllerTest {

	@Test
	public void callsBackOnUndoAndHidesAfterItsDuration() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Calls are recorded in order, so the final assertion checks which callbacks fired and
		// their sequence.
		final List<String> calls = new ArrayList<String>();
		UndoBarController.AdvancedUndoListener listener = new UndoBarController.AdvancedUndoListener() {
			@Override public void onUndo(Parcelable token) { calls.add("undo"); }
			@Override public void onClear(Parcelable[] tokens) { calls.add("clear"); }
			@Override public void onHide(Parcelable token) { calls.add("hide"); }
		};
		UndoBarController.UndoBar undone = new UndoBarController.UndoBar(activity).message(android.R.string.ok).style(UndoBarController.UNDOSTYLE).listener(listener);
		undone.show();
		assertNotNull(undone.getLayout().getParent());
		// The test treats child 1 of the bar's layout as the undo control and expects clicking it
		// to detach the layout at once.
		undone.getLayout().getChildAt(1).performClick();
		assertNull(undone.getLayout().getParent());

		// No style is set here, unlike the first bar.
		UndoBarController.UndoBar timedOut = new UndoBarController.UndoBar(activity).message(android.R.string.ok).listener(listener);
		timedOut.show();
		// Six seconds on the main looper runs any delayed hide the bar posted, so the test expects
		// the default display time to be shorter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(timedOut.getLayout().getParent());
		timedOut.clear();
		// With no "clear" expected, clear() after the timeout must not call onClear.
		assertEquals(Arrays.asList("undo", "hide"), calls);
	}
}
