/*
 * Tests LoadImageTask and RotateBitmapTask by running them through a TaskManager, as MainActivity
 * does, on a JPEG whose EXIF tag asks for a turn. run submits a task and polls the main looper
 * until onLoaded hands back the CachedEntry. Native graphics mode gives the bitmaps real pixels,
 * so colours at chosen points can be checked. pickedPhoto, assertRed and assertBlue are static
 * because PhotoJobsTest uses them too.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import com.mobile.bizo.common.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadImageTaskTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A 40x20 camera photo, red left and blue right, stored turned: EXIF says rotate it 90 degrees
	 * clockwise. Picked from the gallery, so it comes as a MediaStore uri.
	 */
	static Uri pickedPhoto(Context context) throws Exception {
		// 40 wide and 20 high: red covers x 0 to 20 and blue the rest, so turned 90 degrees
		// clockwise as the EXIF tag asks, the photo is 20 by 40 with red on top and blue below.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		canvas.drawRect(0, 0, 20, 20, red);
		File file = new File(context.getCacheDir(), "camera.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 95 still shifts colours slightly, which is why assertRed and assertBlue
			// check bounds and not exact values.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// Rewrites the saved JPEG with the orientation tag; the stored pixels stay unturned.
		exif.saveAttributes();
		// Saved through the gallery so the task gets a content uri, as after a real pick, and not
		// a file path.
		return FileHelper.saveImageToScopedGallery(context, file, "DCIM/Camera/", "camera.jpg", "image/jpeg");
	}

	/**
	 * Runs the task as MainActivity does, through a TaskManager, and gives its outcome.
	 */
	private CachedEntry run(Loadable task) throws InterruptedException {
		// A one-slot array, because the anonymous callback can only write through an effectively
		// final local.
		final CachedEntry[] outcome = new CachedEntry[1];
		new TaskManager(context, new LoadCallback() {
			@Override
			public void onLoaded(Loadable loadable, CachedEntry result, Object userData) {
				outcome[0] = result;
			}

			@Override
			public void onProgress(String message, Integer progress) {
			}
		}).submitTask(task, null);
		// At most 200 waits of 20 ms, about four seconds; each wait idles the main looper so a
		// result handed to it can reach onLoaded.
		for (int i = 0; i < 200 && outcome[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(outcome[0]);
		return outcome[0];
	}

	static void assertRed(int color) {
		// Red means a red channel above 200 and blue below 60, a margin for JPEG and scaling
		// drift; the hex colour becomes the failure message.
		assertTrue(Integer.toHexString(color), Color.red(color) > 200 && Color.blue(color) < 60);
	}

	static void assertBlue(int color) {
		assertTrue(Integer.toHexString(color), Color.blue(color) > 200 && Color.red(color) < 60);
	}

	@Test
	public void restoredPhotoIsReadFromItsCopyAtTheSavedSizeAndRotation() throws Exception {
		File copy = AppConsts.getPhotoCopyFile(context);
		// The first load writes the copy file, and its LoadResult.file is what the recreated
		// activity reloads below.
		LoadImageTask first = new LoadImageTask(pickedPhoto(context), context, true);
		first.setCopyFile(copy);
		File copied = ((LoadImageTask.LoadResult) run(first).getData()).file;

		// the photo was turned once more in the editor, then the activity was recreated
		LoadImageTask task = new LoadImageTask(Uri.fromFile(copied), context, true);
		task.setRestoring(true);
		task.setTargetSize(10, 20);
		// Upright, the photo is red above blue; 180 degrees more puts blue on top, so at 10 by 20
		// row 3 must be blue and row 16 red.
		task.setRotation(RotateBitmapTask.RotationAngle.ANGLE_180);
		task.setCopyFile(copy);
		LoadImageTask.LoadResult result = (LoadImageTask.LoadResult) run(task).getData();

		assertEquals(10, result.bitmap.getWidth());
		assertEquals(20, result.bitmap.getHeight());
		assertBlue(result.bitmap.getPixel(5, 3));
		assertRed(result.bitmap.getPixel(5, 16));
		assertSame(result.bitmap, result.processor.getBitmap());
	}

	@Test
	public void editorTurnsDrawIntoTheProcessorsOtherBitmap() throws Exception {
		LoadImageTask load = new LoadImageTask(pickedPhoto(context), context, true);
		LoadImageTask.LoadResult loaded = (LoadImageTask.LoadResult) run(load).getData();
		Bitmap photo = loaded.bitmap;

		// 90 degrees clockwise moves the top to the right: the upright 20x40 photo becomes 40x20
		// with blue on the left, so (5,10) is blue, while photo itself still reads red at (10,5).
		Bitmap turned = (Bitmap) run(new RotateBitmapTask(context, photo, RotateBitmapTask.RotationAngle.ANGLE_90, loaded.processor)).getData();
		assertEquals(40, turned.getWidth());
		assertBlue(turned.getPixel(5, 10));
		assertRed(photo.getPixel(10, 5));

		// turned back, the photo's first bitmap is drawn into again
		assertSame(photo, run(new RotateBitmapTask(context, turned, RotateBitmapTask.RotationAngle.ANGLE_270, loaded.processor)).getData());
		assertRed(photo.getPixel(10, 5));
	}

	@Test
	public void fileThatIsNoImageGivesTheLoadingError() throws Exception {
		File file = new File(context.getCacheDir(), "notes.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("not an image".getBytes("UTF-8"));
		}
		CachedEntry outcome = run(new LoadImageTask(Uri.fromFile(file), context, true));
		assertFalse(outcome.isSuccessful());
		// The failure comes back as an unsuccessful entry with R.string.loading_error as its
		// message, not as an exception from run.
		assertEquals(context.getString(R.string.loading_error), outcome.getMessage());
	}
}
