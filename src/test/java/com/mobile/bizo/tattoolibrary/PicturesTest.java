/*
 * Covers three pieces of the tattoo library on real pixels and a local ContentServer.
 * PictureDownloadQueue must fetch a FilePicture only when its file is missing or its MD5 differs
 * from the expected checksum, reporting each outcome to its listener. ThresholdFilter must write
 * an opaque mask pixel for every photo pixel below the level it is given. GridPictureImageView
 * must draw its lock image inside the rectangle its SizeObtainer returns.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.mobile.bizo.common.HashHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.content.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {

	/**
	 * Returns a mutable ARGB_8888 bitmap of one colour, used both as input and as a drawing target
	 * whose pixels are then read.
	 */
	private static Bitmap filled(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void downloadQueueFetchesMissingAndStalePicturesOnly() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The server serves rose.png's parent directory, so the "/rose.png" url maps to this file.
		// The file's MD5 is taken as the checksum the picture must match.
		File served = new File("src/test/resources/contentserver/extratattoos/gfx/rose.png");
		ContentServer server = new ContentServer(served.getParentFile(), 0);
		server.start();
		File file = new File(context.getFilesDir(), "extraTattoos/rose.png");
		FilePicture picture = new FilePicture(file, "rose", true, 0, false, false);
		picture.setGfx(server.getUrl() + "/rose.png");
		picture.setGfxChecksum(HashHelper.calculateMD5(served));
		// Results pass through a blocking queue, so the test can wait up to ten seconds for each
		// one, whichever thread the listener runs on.
		final BlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
		PictureDownloadQueue queue = new PictureDownloadQueue(context);
		queue.setListener(new PictureDownloadQueue.DownloadListener() {
			@Override
			public void onDownloadFinished(FilePicture picture, boolean succeeded) {
				results.add(succeeded);
			}
		});
		try {
			assertEquals(FilePicture.UpToDateResult.MISSING, picture.getUpToDateResult(context));
			queue.enqueue(picture);
			assertEquals(Boolean.TRUE, results.poll(10, TimeUnit.SECONDS));
			assertEquals(FilePicture.UpToDateResult.UP_TO_DATE, picture.getUpToDateResult(context));
			queue.enqueue(picture);
			// Enqueuing a picture that is already up to date still calls the listener, but with
			// false, meaning nothing was fetched.
			assertEquals(Boolean.FALSE, results.poll(10, TimeUnit.SECONDS));

			// Three arbitrary bytes change the file's MD5 without removing the file. The picture
			// is then STALE rather than MISSING, and the next enqueue fetches it again.
			Files.write(file.toPath(), new byte[] {1, 2, 3});
			assertEquals(FilePicture.UpToDateResult.STALE, picture.getUpToDateResult(context));
			queue.enqueue(picture);
			assertEquals(Boolean.TRUE, results.poll(10, TimeUnit.SECONDS));
			assertEquals(FilePicture.UpToDateResult.UP_TO_DATE, picture.getUpToDateResult(context));
		} finally {
			// Stopping both in finally keeps a failed assert from leaving the queue or the server
			// running.
			queue.stop();
			server.stop();
		}
	}

	@Test
	public void thresholdKeepsPixelsDarkerThanTheRangeInTheMask() {
		// Pixel (0,0) is grey at 60 and pixel (1,0) is white at 255, over a mask that starts fully
		// transparent.
		Bitmap photo = filled(2, 1, Color.WHITE);
		photo.setPixel(0, 0, Color.rgb(60, 60, 60));
		Bitmap mask = filled(2, 1, Color.TRANSPARENT);
		RenderScriptFilter filter = new ThresholdFilter(RuntimeEnvironment.getApplication(), photo, mask);

		// At level 0.5 only the grey pixel enters the mask with alpha 255. Raising the level to 1
		// adds the white pixel as well.
		filter.applyFilter(0.5f);
		assertEquals(255, Color.alpha(mask.getPixel(0, 0)));
		assertEquals(0, Color.alpha(mask.getPixel(1, 0)));

		filter.applyFilter(1f);
		assertEquals(255, Color.alpha(mask.getPixel(1, 0)));
		filter.release();
	}

	@Test
	public void gridTileDrawsTheLockWhereItsSizeObtainerPutsIt() {
		GridPictureImageView view = new GridPictureImageView(RuntimeEnvironment.getApplication());
		view.setLockSizeObtainer(new GridPictureImageView.SizeObtainer() {
			@Override
			public RectF getRect(RectF rectF, int imageWidth, int imageHeight, int areaWidth, int areaHeight) {
				// Puts the lock in the bottom-right quarter of the area. For this 40 by 40 view
				// that is from (20,20) to (40,40).
				return new RectF(areaWidth / 2f, areaHeight / 2f, areaWidth, areaHeight);
			}
		});
		view.setImages(filled(10, 10, Color.RED), filled(4, 4, Color.BLUE), null, null);
		// Exact 40 by 40 measure and layout specs give the view its size before draw, and that
		// size is the area the SizeObtainer receives.
		view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 40, 40);
		Bitmap drawn = filled(40, 40, Color.TRANSPARENT);
		view.draw(new Canvas(drawn));

		// (10,10) lies outside the lock rectangle and shows the red picture; (30,30) lies inside
		// it and shows the blue lock.
		assertEquals(Color.RED, drawn.getPixel(10, 10));
		assertEquals(Color.BLUE, drawn.getPixel(30, 30));
	}
}
