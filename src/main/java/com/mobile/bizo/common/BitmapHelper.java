/*
 * Each load reads the image's bounds from one stream, picks a power-of-two sample size from those
 * bounds and the target's pixel capacity, and then decodes a second stream straight into the
 * target through BitmapFactory's inBitmap reuse. The three-bitmap overload decodes into a scratch
 * bitmap first and draws that, filtered, at a finer scale. An image that can't be read, or can't
 * be decoded into the given bitmap, ends in an IOException.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images into bitmaps that are already allocated (e.g. from a pool), so no new pixel
 * memory is needed. A bitmap's allocation is its capacity: the image is scaled down to fit it
 * and the bitmap is reconfigured to the image's size.
 */
public class BitmapHelper {

	/**
	 * Opens the encoded image; called once for its bounds and once for its pixels.
	 */
	public static abstract class BitmapStreamObtainer {
		/**
		 * Each call must return a new stream at the image's start, because each stream is closed
		 * after one pass.
		 */
		public abstract InputStream openBitmapInputStream() throws NotAvailableException, IOException;
	}

	/**
	 * Closes a stream that may be null, ignoring a failure to close it.
	 */
	public static void closeStream(InputStream stream) {
		try {
			if (stream != null) stream.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * The smallest power of two sample size at which a width x height image has at most
	 * maxPixels pixels (sizes rounded up, as decoders do).
	 */
	public static int getMaxSizeSampleSize(int width, int height, long maxPixels) {
		// Doubles the sample size until the sampled image fits. For 4000x3000 with maxPixels
		// 3000000, size 1 gives 12000000 pixels and size 2 gives 2000x1500 = 3000000, so 2 is
		// returned. The long cast keeps the product from overflowing int.
		int sampleSize = 1;
		while ((long) divideRoundingUp(width, sampleSize) * divideRoundingUp(height, sampleSize) > maxPixels) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static int divideRoundingUp(int value, int divisor) {
		// Ceiling division for a non-negative value and positive divisor, e.g. (5 + 1) / 2 gives
		// 3.
		return (value + divisor - 1) / divisor;
	}

	/**
	 * Decodes the image into bitmap, sampled down by a power of two to fit its allocation.
	 */
	public static void loadBitmap(BitmapStreamObtainer obtainer, Bitmap bitmap) throws NotAvailableException, IOException {
		BitmapFactory.Options options = readBounds(obtainer);
		decodeInto(obtainer, options, bitmap);
	}

	/**
	 * Decodes the image into tempBitmap, then draws it into bitmap at the largest size with the
	 * same aspect ratio that fits bitmap's allocation, which fits closer than a power of two
	 * sample. tempBitmap's content is lost.
	 */
	public static void loadBitmap(BitmapStreamObtainer obtainer, Bitmap bitmap, Bitmap tempBitmap) throws NotAvailableException, IOException {
		BitmapFactory.Options options = readBounds(obtainer);
		decodeInto(obtainer, options, tempBitmap);

		int width = tempBitmap.getWidth();
		int height = tempBitmap.getHeight();
		// The square root of the area ratio scales both sides alike. For a 2000x1500 decode into a
		// 1200000-pixel allocation the scale is about 0.632; the cap at 1 means the image is never
		// enlarged.
		double scale = Math.min(1, Math.sqrt(capacity(bitmap) / ((double) width * height)));
		// Truncating keeps the target within capacity: 1264x948 is 1198272 pixels. The minimum of
		// 1 keeps a tiny scale from giving a zero side.
		int targetWidth = Math.max(1, (int) (width * scale));
		int targetHeight = Math.max(1, (int) (height * scale));
		bitmap.reconfigure(targetWidth, targetHeight, bitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);
		// reconfigure leaves the old pixel bytes in place, so they are cleared here or they would
		// show through transparent parts of the image.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(tempBitmap, new Rect(0, 0, width, height), new Rect(0, 0, targetWidth, targetHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		canvas.setBitmap(null);
	}

	public static void loadBitmap(final Context context, final Uri uri, Bitmap bitmap, Bitmap tempBitmap) throws NotAvailableException, IOException {
		loadBitmap(new BitmapStreamObtainer() {
			@Override
			public InputStream openBitmapInputStream() throws IOException {
				// A null stream becomes an IOException, so readBounds and decodeInto never close
				// null.
				InputStream input = context.getContentResolver().openInputStream(uri);
				if (input == null) {
					throw new IOException("Cannot open " + uri);
				}
				return input;
			}
		}, bitmap, tempBitmap);
	}

	private static BitmapFactory.Options readBounds(BitmapStreamObtainer obtainer) throws NotAvailableException, IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream input = obtainer.openBitmapInputStream();
		try {
			BitmapFactory.decodeStream(input, null, options);
		} finally {
			input.close();
		}
		// A stream that isn't an image leaves outWidth and outHeight at -1; this is caught before
		// any pixel decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not a decodable image");
		}
		return options;
	}

	private static void decodeInto(BitmapStreamObtainer obtainer, BitmapFactory.Options options, Bitmap target) throws NotAvailableException, IOException {
		options.inJustDecodeBounds = false;
		// Density scaling is off so the decoded size matches the sample size chosen from capacity.
		options.inScaled = false;
		options.inMutable = true;
		// Decoding in the target's config keeps the bytes per pixel that capacity was measured
		// with.
		options.inPreferredConfig = target.getConfig();
		options.inSampleSize = getMaxSizeSampleSize(options.outWidth, options.outHeight, capacity(target));
		options.inBitmap = target;
		Bitmap result;
		InputStream input = obtainer.openBitmapInputStream();
		try {
			result = BitmapFactory.decodeStream(input, null, options);
		} finally {
			input.close();
		}
		// decodeStream returns null on failure, and any result other than target means the
		// allocation wasn't reused.
		if (result != target) {
			throw new IOException("Image not decoded into the given bitmap");
		}
	}

	/**
	 * How many pixels of the bitmap's config its allocation holds.
	 */
	private static long capacity(Bitmap bitmap) {
		// Bytes per pixel come from the current size, e.g. 40000 bytes for 100x100 gives 4. An
		// allocation of 160000 bytes then holds 40000 pixels, even after a shrinking reconfigure.
		int bytesPerPixel = bitmap.getByteCount() / (bitmap.getWidth() * bitmap.getHeight());
		return bitmap.getAllocationByteCount() / bytesPerPixel;
	}
}
