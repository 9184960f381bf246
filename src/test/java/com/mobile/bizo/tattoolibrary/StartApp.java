/*
 * Resolves the launcher activity from the package manager's launch intent and runs it through
 * Robolectric's full setup lifecycle. Idling the main looper then lets posted start-up work, such
 * as a dialog, appear. The decor view, and any dialog still showing, is drawn into one bitmap and
 * written as PNG. The main looper is then advanced in 100 ms steps so the app keeps running.
 */
package com.mobile.bizo.tattoolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric: the manifest's launcher activity, through the manifest's
 * application. It writes a picture of the shown screen (and of a dialog shown over it) to
 * -Dscreenshot (target/screenshot.png), then keeps the app going for -Dseconds (0: until
 * stopped). Not a test: README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass makes a launcher class that is not an Activity fail here with a
		// ClassCastException.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size from setup. A zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// a dialog shown over it (the start-up questions), dimmed behind and centred
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// A translucent black fill dims the screen already drawn before the dialog is painted
			// over it.
			canvas.drawColor(0x99000000);
			// Centres the dialog. For example, a 1080-wide screen and a 900-wide dialog shift it
			// right by 90 pixels.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());

		// With seconds at 0 the loop never ends. idleFor moves Robolectric's clock on by 100 ms
		// and runs whatever falls due, while Thread.sleep keeps real time roughly in step.
		long seconds = Long.getLong("seconds", 0);
		long end = System.currentTimeMillis() + seconds * 1000;
		while (seconds == 0 || System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
