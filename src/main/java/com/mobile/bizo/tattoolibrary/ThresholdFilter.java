/*
 * Builds a mask from a photo on the CPU. runScript reads every pixel of the input bitmap and
 * writes opaque black or transparent into the output bitmap, comparing each pixel's luminance with
 * range * 255. It then copies the output bitmap into the output allocation.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * The create-tattoo threshold. Its RenderScript kernel (a ScriptC class generated from an .rs
 * file) is not part of the project, so RenderScript does not run it: the threshold is computed
 * here in plain Java from the same inputs (the photo and the range) into the same output (the
 * mask, in the output allocation that the blur reads next).
 */
public class ThresholdFilter extends RenderScriptFilter {

	private final Bitmap inputBitmap;
	private final Bitmap outputBitmap;

	public ThresholdFilter(Context context, Bitmap inputBitmap, Bitmap outputBitmap) {
		super(context, inputBitmap, outputBitmap);
		this.inputBitmap = inputBitmap;
		this.outputBitmap = outputBitmap;
	}

	@Override
	public ScriptC createScript(RenderScript renderScript) {
		return null;
	}

	/**
	 * A photo pixel whose luminance is at most range * 255 is opaque in the mask, a lighter one
	 * transparent; range 1 keeps the whole photo.
	 */
	@Override
	public void runScript(float range, Allocation inputAllocation, Allocation outputAllocation) {
		int width = inputBitmap.getWidth();
		int height = inputBitmap.getHeight();
		int[] pixels = new int[width * height];
		inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		float limit = range * 255f;
		for (int i = 0; i < pixels.length; i++) {
			int color = pixels[i];
			// The weights sum to about 1, so luminance runs from 0 to about 255, and alpha is
			// ignored; with range 0.5 the limit is 127.5, and pixel (200, 100, 50) gives 124.2, so
			// it becomes black.
			float luminance = 0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color);
			pixels[i] = luminance <= limit ? Color.BLACK : Color.TRANSPARENT;
		}
		// outputBitmap must be mutable and at least as large as the input, or setPixels throws.
		outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		outputAllocation.copyFrom(outputBitmap);
	}
}
