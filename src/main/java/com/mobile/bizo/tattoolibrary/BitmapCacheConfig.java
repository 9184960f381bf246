/*
 * Describes one thumbnail picture and how to get its bitmap. A subclass supplies the key and a
 * stream; getThumbnail checks the shared static cache and, on a miss, decodes the stream twice.
 * The first pass reads only the bounds, and the second decodes at a sample size chosen from
 * cacheSize. The cache and the size are static and shared by every config, so setting them affects
 * all thumbnails.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mobile.bizo.common.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture shown as a thumbnail: decoded to at most cacheSize pixels and kept in the shared
 * BitmapCache (AppConsts sets it) while the cache has room.
 */
public abstract class BitmapCacheConfig {

	/**
	 * Null until setCache runs; while it is null, getThumbnail decodes a new bitmap on every call.
	 */
	private static BitmapCache cache;

	/**
	 * Pixels of one thumbnail; 64K is a 256x256 square.
	 */
	private static int cacheSize = 64 * 1024;

	public static void setCache(BitmapCache cache) {
		BitmapCacheConfig.cache = cache;
	}

	/**
	 * Affects only decodes that start after this call.
	 */
	public static void setCacheSize(int cacheSize) {
		BitmapCacheConfig.cacheSize = cacheSize;
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * The picture's key (favorites, unlocks and the like are kept by it).
	 */
	public abstract String getPath();

	public abstract InputStream openStream(Context context);

	/**
	 * A new thumbnail from openStream, or null when it can't be decoded.
	 */
	public Bitmap loadBitmap(final Context context) {
		// Any failure, including a stream that cannot be opened or decoded, ends in null through
		// decodeThumbnail.
		return decodeThumbnail(new BitmapHelper.BitmapStreamObtainer() {
			@Override
			public InputStream openBitmapInputStream() {
				return openStream(context);
			}
		});
	}

	/**
	 * For subclasses whose picture is an asset; it follows the same two-pass, size-capped decode
	 * as loadBitmap.
	 */
	protected Bitmap decodeBitmap(final Context context, final String assetPath) {
		return decodeThumbnail(new BitmapHelper.BitmapStreamObtainer() {
			@Override
			public InputStream openBitmapInputStream() throws IOException {
				return context.getAssets().open(assetPath);
			}
		});
	}

	/**
	 * The cached thumbnail; on a miss (or when the cache has recycled it) a new one is loaded and
	 * cached.
	 */
	public Bitmap getThumbnail(Context context) {
		Bitmap result = cache != null ? cache.get(this) : null;
		// A recycled bitmap still sitting in the cache is treated as a miss and replaced by the
		// put below.
		if (result == null || result.isRecycled()) {
			result = loadBitmap(context);
			// A failed decode is not cached, so the next call tries again.
			if (result != null && cache != null) {
				cache.put(this, result);
			}
		}
		return result;
	}

	/**
	 * Text drawn over the thumbnail, or null.
	 */
	public String getOverlay() {
		return null;
	}

	private static Bitmap decodeThumbnail(BitmapHelper.BitmapStreamObtainer obtainer) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			decode(obtainer, options);
			// Zero or negative bounds mean the stream could not be read as an image.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inJustDecodeBounds = false;
			// The sample size comes from BitmapHelper, using the full dimensions and cacheSize as
			// the pixel limit.
			options.inSampleSize = BitmapHelper.getMaxSizeSampleSize(options.outWidth, options.outHeight, cacheSize);
			return decode(obtainer, options);
		} catch (Exception e) {
			Log.e("BitmapCacheConfig", "Thumbnail decoding failed", e);
			return null;
		}
	}

	/**
	 * Each pass opens a new stream, so openStream must return a fresh stream on every call.
	 */
	private static Bitmap decode(BitmapHelper.BitmapStreamObtainer obtainer, BitmapFactory.Options options) throws Exception {
		InputStream input = obtainer.openBitmapInputStream();
		try {
			return BitmapFactory.decodeStream(input, null, options);
		} finally {
			// Closed even when decoding throws. A null stream throws here, and decodeThumbnail
			// turns that into null.
			input.close();
		}
	}
}
