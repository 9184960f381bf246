/*
 * Checks the photo store under Robolectric's native graphics, where decoded pixels can be read
 * back. GalleryPhotos.loadPhotos must merge image files saved through PhotoStorage.createFile with
 * shared-collection rows under PhotoStorage.getPublicRelativePath. PhotoStorage.migrateAndCleanup
 * must delete empty files and move the kept ones into that collection. BitmapThumbnailCache must
 * decode into a bitmap the caller pools instead of caching it. Files are produced by writeImage,
 * and their modification times set the order the listing is expected to follow.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStorageTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fills one colour into a width by height bitmap and compresses it into the file. A name
	 * ending in ".png" gives lossless PNG, so read-back pixels equal the fill exactly. Any other
	 * name gives JPEG at quality 90. The same file is returned so calls can be chained.
	 */
	static File writeImage(File file, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * Writes an 8 by 8 JPEG where new saves go, then sets its modification time. The assert makes
	 * a filesystem that refuses setLastModified fail here instead of as a wrong order later.
	 */
	private File savedFile(long modified) throws IOException {
		File file = writeImage(PhotoStorage.createFile(context, ".jpg"), 8, 8);
		assertTrue(file.setLastModified(modified));
		return file;
	}

	@Test
	public void listsTheSavedPhotosOfBothPlacesNewestFirst() throws IOException {
		// The saved files get times of now minus 2 h, now plus 1 h and now minus 1 h, created out
		// of order. The listing therefore has to sort by time rather than keep creation order.
		long now = System.currentTimeMillis();
		File old = savedFile(now - 7_200_000L);
		File newest = savedFile(now + 3_600_000L);
		File middle = savedFile(now - 3_600_000L);
		// Scratch lives in the cache directory, outside the listed places, so only the gallery
		// copies made from it can appear.
		File scratch = writeImage(new File(context.getCacheDir(), "scratch.jpg"), 8, 8);
		Uri shared = FileHelper.saveImageToScopedGallery(context, scratch, PhotoStorage.getPublicRelativePath(context), "shared.jpg", "image/jpeg");
		// another app's folder is not ours
		FileHelper.saveImageToScopedGallery(context, scratch, "Pictures/Other/", "other.jpg", "image/jpeg");
		// An empty file in the save folder and a non-image file beside the saved photos must both
		// be skipped. Together with the other app's row, that leaves 4 listed items out of 7
		// candidates.
		PhotoStorage.createFile(context, ".jpg").createNewFile();
		new File(newest.getParentFile(), "notes.txt").createNewFile();

		List<GalleryPhotos.Photo> photos = GalleryPhotos.loadPhotos(context);
		assertEquals(4, photos.size());
		assertEquals(Uri.fromFile(newest), photos.get(0).uri);
		assertEquals(shared, photos.get(1).uri);
		assertEquals(Uri.fromFile(middle), photos.get(2).uri);
		assertEquals(Uri.fromFile(old), photos.get(3).uri);
	}

	@Test
	public void cleanupDeletesEmptyFilesAndMovesKeptPhotosIntoTheSharedCollection() throws IOException {
		File empty = PhotoStorage.createFile(context, ".jpg");
		empty.createNewFile();
		File kept = savedFile(1_000_000L);

		PhotoStorage.migrateAndCleanup(context);

		assertFalse(empty.exists());
		assertFalse(kept.exists());
		List<GalleryPhotos.Photo> photos = PhotoStorage.listAllPhotos(context);
		assertEquals(1, photos.size());
		assertEquals(ContentResolver.SCHEME_CONTENT, photos.get(0).uri.getScheme());
	}

	@Test
	public void thumbnailIsDrawnIntoThePooledBitmapAndNotCached() throws Exception {
		Uri uri = Uri.fromFile(writeImage(new File(context.getCacheDir(), "wide.png"), 400, 200));
		// The pooled 64 by 64 ARGB bitmap owns 64·64·4 = 16384 bytes. The 400 by 200 source is
		// decoded into it as 90 by 45 (16200 bytes), because the next whole 2:1 size, 92 by 46,
		// would need 16928.
		Bitmap pooled = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		BitmapThumbnailCache cache = new BitmapThumbnailCache(context, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		final Bitmap[] loaded = new Bitmap[1];
		final CountDownLatch done = new CountDownLatch(1);
		cache.loadUriKeyed(uri, pooled, new BitmapLoader.BitmapLoadListener() {
			@Override
			public boolean shouldLoad(Object key) {
				return true;
			}

			@Override
			public void onLoaded(Object key, Bitmap result) {
				loaded[0] = result;
				done.countDown();
			}

			@Override
			public void onError(Object key, Exception exception) {
				done.countDown();
			}
		});
		// onError also releases the latch. A failed load therefore ends the wait early and shows
		// up as a null in assertSame, not as a timeout.
		assertTrue(done.await(10, TimeUnit.SECONDS));

		assertSame(pooled, loaded[0]);
		// the largest 2:1 size within the pooled allocation
		assertEquals(90, pooled.getWidth());
		assertEquals(45, pooled.getHeight());
		// (45, 22) is the middle of the 90 by 45 result, so this checks that the image itself was
		// drawn, not only that the size changed.
		assertEquals(0xff3366cc, pooled.getPixel(45, 22));
		assertNull(cache.getCached(uri));
	}
}
