/*
 * Keeps two bitmap slots, bitmap and tempBitmap, so that an operation can draw its result into a
 * bitmap other than the one it reads. getOutputBitmap picks the slot that is not the input and
 * allocates a new bitmap when that slot is empty, recycled or the wrong size. obtainBitmap also
 * stores a new bitmap in that slot. After an operation, the result may therefore sit in either
 * slot. release and clear only drop both references.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

/**
 * Holds the photo's bitmap and a second one, so that rotating and saving draw into a bitmap other
 * than the one they read. The second bitmap is allocated on first use.
 */
public class BitmapProcessor {

	private Bitmap bitmap;

	private Bitmap tempBitmap;

	public BitmapProcessor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Bitmap getTempBitmap() {
		if (tempBitmap == null && bitmap != null) {
			// Made the same size and config as the photo, and only once a photo is present.
			tempBitmap = allocateBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
		}
		return tempBitmap;
	}

	protected Bitmap allocateBitmap(Bitmap source, int width, int height) {
		// getConfig() can be null for some bitmaps, so ARGB_8888 is used then.
		return Bitmap.createBitmap(width, height, source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
	}

	/**
	 * A width x height bitmap that is not inputBitmap: the held bitmap not being read, or a new one
	 * when that one has another size.
	 */
	public Bitmap getOutputBitmap(int width, int height, Bitmap inputBitmap) {
		// Example: when reading bitmap, the output is tempBitmap; when reading tempBitmap or any
		// outside bitmap, the output is bitmap.
		Bitmap outputBitmap = inputBitmap == bitmap ? tempBitmap : bitmap;
		if (outputBitmap == null || outputBitmap == inputBitmap || outputBitmap.isRecycled()
				|| outputBitmap.getWidth() != width || outputBitmap.getHeight() != height) {
			// A new bitmap takes the input's config at the requested size. getOutputBitmap alone
			// does not store it.
			outputBitmap = allocateBitmap(inputBitmap, width, height);
		}
		return outputBitmap;
	}

	/**
	 * The bitmap to draw inputBitmap's result into. A newly allocated one takes the place of the
	 * held bitmap that inputBitmap is not.
	 */
	public Bitmap obtainBitmap(int width, int height, Bitmap inputBitmap) {
		Bitmap outputBitmap = getOutputBitmap(width, height, inputBitmap);
		// Only a newly allocated bitmap replaces a slot, and it never replaces the slot holding
		// the input.
		if (outputBitmap != bitmap && outputBitmap != tempBitmap) {
			if (inputBitmap == bitmap) {
				tempBitmap = outputBitmap;
			} else {
				bitmap = outputBitmap;
			}
		}
		return outputBitmap;
	}

	/**
	 * Lets go of both bitmaps; they are not recycled, as a view may still show one.
	 */
	public void release() {
		bitmap = null;
		tempBitmap = null;
	}

	public void clear() {
		release();
	}
}
