/*
 * Keeps a pair of ARGB_8888 buffers that processing steps alternate between, resizing them in
 * place with Bitmap.reconfigure instead of allocating new bitmaps.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.graphics.Bitmap;

public class ReusableBitmap extends BitmapProcessor {

	public ReusableBitmap(int width, int height) {
		super(createBitmap(width, height));
	}
	
	@Override
	protected Bitmap allocateBitmap(Bitmap source, int width, int height) {
		return createBitmap(width, height);
	}
	
	protected static Bitmap createBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	@TargetApi(19)
	public void syncBuffers() {
		getTempBitmap().reconfigure(getBitmap().getWidth(), getBitmap().getHeight(), getBitmap().getConfig());
	}
	
	@TargetApi(19)
	@Override
	public Bitmap getOutputBitmap(int width, int height, Bitmap inputBitmap) {
			
		// When the input is the temp buffer, the main one is used instead, so one step does not
		// read and write the same buffer; reconfigure only works while the new size fits the
		// existing allocation.
		Bitmap outputBitmap = getTempBitmap();
		
		if(inputBitmap == outputBitmap) {
			outputBitmap = getBitmap();
		}

		if(outputBitmap.getWidth() != width || outputBitmap.getHeight() != height) {
			outputBitmap.reconfigure(width, height, outputBitmap.getConfig());
		}
		
		return outputBitmap;
	}

	@Override
	public void release() {
		//NO-OP
	}
}
