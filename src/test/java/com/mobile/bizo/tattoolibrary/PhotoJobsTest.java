/*
 * Robolectric tests of MainActivity's photo flow, with native graphics so bitmaps hold real
 * pixels. pick delivers a gallery result as the system would, while paused, then resumes. await
 * then idles the main looper until the tagged fragment appears or a toast shows. Photos come from
 * LoadImageTaskTest.pickedPhoto and PhotoStorageTest.writeImage and are saved with FileHelper into
 * the app's gallery folder. Listing, sharing and deleting therefore run through the content
 * resolver.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.mobile.bizo.common.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/**
 * The photo jobs from MainActivity: a gallery pick opens in the editor, is saved, listed and
 * offered for sharing; a broken pick stays on the menu; a saved photo is deleted from the result
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Granted before each test so gallery photos may be read and listed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment current() {
		return activity.getCurrentFragment();
	}

	/**
	 * The gallery app hands the picked uri back; the photo loads once the activity resumes.
	 */
	private void pick(Uri uri) throws InterruptedException {
		// The result is delivered between pause and resume, as when the gallery app returns.
		controller.pause();
		activity.onActivityResult(MainActivity.REQUEST_GALLERY, Activity.RESULT_OK, new Intent().setData(uri));
		controller.resume();
		await(MainActivity.FragmentTag.EFFECT);
	}

	/**
	 * Until the background task brings up the tagged screen, or a toast tells it failed.
	 */
	private void await(MainActivity.FragmentTag tag) throws InterruptedException {
		// At most 300 waits of 20 ms, about six seconds; it stops early on the tagged fragment or
		// on any toast, and never fails by itself.
		for (int i = 0; i < 300 && activity.getSupportFragmentManager().findFragmentByTag(tag.getTag()) == null
				&& ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@Test
	public void photoPickedFromTheGalleryOpensInTheEditorUpright() throws Exception {
		start();
		pick(LoadImageTaskTest.pickedPhoto(activity));

		assertTrue(current() instanceof AbstractEffectFragment);
		Bitmap photo = MainActivity.baseBitmapInfo.getBitmap();
		// The stored 40 by 20 pixels come out 20 wide and 40 high, so the EXIF turn was applied;
		// red at (10,5) means the red half ended on top.
		assertEquals(20, photo.getWidth());
		assertEquals(40, photo.getHeight());
		LoadImageTaskTest.assertRed(photo.getPixel(10, 5));
		// The editor's bitmap is tied to the app's photo copy, not to the gallery uri.
		assertEquals(Uri.fromFile(AppConsts.getPhotoCopyFile(activity)), MainActivity.baseBitmapInfo.getUri());
	}

	@Test
	public void screenDrawnWhileThePickLoadsLeavesBothDrawersWorking() throws Exception {
		start();
		controller.pause();
		activity.onActivityResult(MainActivity.REQUEST_GALLERY, Activity.RESULT_OK, new Intent().setData(LoadImageTaskTest.pickedPhoto(activity)));
		controller.resume();
		View screen = activity.getWindow().getDecorView();
		// A window-sized canvas, drawn into only so the views lay out and draw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// frames drawn before the loaded photo's callback runs
		for (int i = 0; i < 5; i++) {
			// Each frame moves the clock 16 ms, about one 60 Hz frame, while the pick is still
			// loading, so draws happen before the editor exists.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			screen.draw(canvas);
		}
		await(MainActivity.FragmentTag.EFFECT);
		assertTrue(current() instanceof AbstractEffectFragment);

		DrawerLayout drawers = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		activity.getRightDrawerHelper().open();
		activity.getEditorDrawer().open();
		// 50 frames of 16 ms, 800 ms in all, let both drawers finish opening before their state is
		// checked.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
		assertTrue(drawers.isDrawerOpen(activity.getRightDrawerHelper().getLeftDrawer()));
		assertTrue(drawers.isDrawerOpen(activity.getEditorDrawer().getDrawerView()));
	}

	private Point size(Uri uri) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the header is read: outWidth and outHeight are filled and no pixels are decoded.
		bounds.inJustDecodeBounds = true;
		try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(input, null, bounds);
		}
		return new Point(bounds.outWidth, bounds.outHeight);
	}

	@Test
	public void savedPhotoIsListedFirstAndOfferedForSharing() throws Exception {
		// A 30x30 photo saved first into the app's public folder, so the new save has an older
		// photo to be listed ahead of.
		Uri earlier = FileHelper.saveImageToScopedGallery(RuntimeEnvironment.getApplication(),
				PhotoStorageTest.writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "earlier.jpg"), 30, 30),
				PhotoStorage.getPublicRelativePath(RuntimeEnvironment.getApplication()), "earlier.jpg", "image/jpeg");
		start();
		pick(LoadImageTaskTest.pickedPhoto(activity));

		// a second after the last save, as the editor wants
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		current().getView().findViewById(R.id.effect_share).performClick();
		await(MainActivity.FragmentTag.SHARE);

		ShareDialogFragment share = (ShareDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.SHARE.getTag());
		Uri saved = share.photoUri;
		List<GalleryPhotos.Photo> photos = PhotoStorage.listAllPhotos(activity);
		// Newest first: the photo saved during the test, then earlier.
		assertEquals(2, photos.size());
		assertEquals(saved, photos.get(0).uri);
		assertEquals(earlier, photos.get(1).uri);
		// The saved file keeps the upright 20 by 40 size.
		assertEquals(new Point(20, 40), size(saved));

		ComponentName sharingApp = new ComponentName("com.example.share", "com.example.share.Send");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("image/*");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(sharingApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(sharingApp, send);
		share.getView().findViewById(R.id.share_upper_option_second).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared stream is that same 20 by 40 photo.
		assertEquals(new Point(20, 40), size((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void pickedFileThatIsNoImageShowsTheLoadingErrorOnTheMenu() throws Exception {
		start();
		File file = new File(activity.getCacheDir(), "notes.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("not an image".getBytes("UTF-8"));
		}
		pick(Uri.fromFile(file));

		// The bad file ends await through the toast, and the menu stays in place.
		assertEquals(activity.getString(R.string.loading_error), ShadowToast.getTextOfLatestToast());
		assertTrue(current() instanceof MenuFragment);
	}

	@Test
	public void photoDeletedFromTheResultScreenLeavesTheGallery() throws Exception {
		File scratch = PhotoStorageTest.writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "result.jpg"), 30, 30);
		// The same 30x30 scratch file saved twice under two names gives two gallery photos.
		Uri older = FileHelper.saveImageToScopedGallery(RuntimeEnvironment.getApplication(), scratch,
				PhotoStorage.getPublicRelativePath(RuntimeEnvironment.getApplication()), "older.jpg", "image/jpeg");
		Uri newer = FileHelper.saveImageToScopedGallery(RuntimeEnvironment.getApplication(), scratch,
				PhotoStorage.getPublicRelativePath(RuntimeEnvironment.getApplication()), "newer.jpg", "image/jpeg");
		start();

		activity.findViewById(R.id.menu_gallery).performClick();
		idle();
		GridView grid = (GridView) activity.findViewById(R.id.galleryView);
		assertEquals(2, grid.getAdapter().getCount());
		// Item 0 is newer, the later save; the last check shows older left alone once it is gone.
		grid.performItemClick(null, 0, 0);
		idle();
		assertTrue(current() instanceof ResultPhotoFragment);

		// The path is read before deleting, while the uri can still be resolved.
		String path = FileHelper.getPathFromUri(activity, newer);
		activity.findViewById(R.id.photo_delete).performClick();
		idle();

		// the file is gone and the media scanner is told, which drops its row
		assertFalse(new File(path).exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		assertTrue(current() instanceof GalleryFragment);
		grid = (GridView) activity.findViewById(R.id.galleryView);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(older, ((GalleryPhotos.Photo) grid.getAdapter().getItem(0)).uri);
	}
}
