/*
 * Checks that MainActivity starts under TattooLibraryApp with MenuFragment visible, and that the
 * menu's settings control puts SettingsFragment into fragmentLayout.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheMenuWhoseSettingsControlOpensTheSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getApplication() instanceof TattooLibraryApp);
		Fragment menu = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.MENU.getTag());
		assertTrue(menu instanceof MenuFragment && menu.isVisible());

		// Clicks inside the menu fragment's own view, then idles so the fragment change is done
		// before the check.
		menu.getView().findViewById(R.id.menu_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof SettingsFragment);
	}
}
