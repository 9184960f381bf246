/*
 * Pool of same-size mutable ARGB_8888 bitmaps, built through CyclicGenericPool with maxItems as
 * its bound. createPoolItem allocates a new width x height bitmap when the pool needs one. getSize
 * gives the worst-case memory.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

import com.mobile.bizo.common.CyclicGenericPool;

/**
 * At most maxItems mutable width x height bitmaps, made as needed and reused: BitmapHelper decodes
 * into them and reconfigures them to the decoded image's size within that allocation.
 */
public class BitmapPool extends CyclicGenericPool<Bitmap> {

	private final int width;
	private final int height;

	public BitmapPool(int width, int height) {
		this(width, height, AppConsts.DEFAULT_POOL_SIZE);
	}

	public BitmapPool(int width, int height, int maxItems) {
		super(maxItems);
		this.width = width;
		this.height = height;
	}

	@Override
	protected Bitmap createPoolItem() {
		// ARGB_8888 takes 4 bytes per pixel, which getSize relies on.
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Bytes the pool takes when full.
	 */
	public long getSize() {
		// Example: 256 x 256 with 4 items is 4 * 256 * 256 * 4 = 1,048,576 bytes. The 4L keeps the
		// product in long arithmetic.
		return 4L * width * height * maxItems;
	}
}
