/*
 * Loads an image into preallocated bitmaps and can transform it in place (matrix, rotation, output
 * size), so repeated loads reuse the same memory. doInBackground resolves the uri, checks that it
 * decodes, loads the pixels, runs transformBitmap, and wraps the result with a processor. Any
 * exception in loading or transforming goes to onLoadFailed, which falls back to the superclass's
 * loading.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ReusableLoadImageTask extends LoadImageTask {
	
	protected Bitmap bitmap;
	
	protected Bitmap tempBitmap;
	
	protected ReusableBitmap reusableBitmap;
	
	protected boolean transformEnabled = true;

	public ReusableLoadImageTask(Uri uri, Context context, Bitmap bitmap, Bitmap tempBitmap) {
		super(uri, context, false);
		this.bitmap = bitmap;
		this.tempBitmap = tempBitmap;
	}
	
	public ReusableLoadImageTask(Uri source, Context context, ReusableBitmap bitmap) {
		super(source, context, true);
		reusableBitmap = bitmap;
		this.bitmap = reusableBitmap.getBitmap();
		this.tempBitmap = reusableBitmap.getTempBitmap();
	}
	
	public static boolean isSupported() {
		return true;
	}
	
	/**
	 * Only the bounds are decoded, so no pixels are allocated; a failed decode leaves -1 in the
	 * size fields, which fails the check, and an IOException gives false.
	 */
	public static boolean canDecode(Context context, Uri uri) {
		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			InputStream input = openInputStream(context, uri);
			BitmapFactory.decodeStream(input, null, bitmapOptions);
			BitmapHelper.closeStream(input);
			return bitmapOptions.outHeight >= 0 && bitmapOptions.outWidth >= 0;
		} catch (IOException e) {
			return false;
		}
	}
	
	public void setTransformEnabled(boolean transformEnabled) {
		this.transformEnabled = transformEnabled;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		Uri modifiedUri = resolveUri(sourceUri);
		if (modifiedUri == null) {
			result = createOutcome(
					true,
					false, // not loaded
					context.getString(R.string.loading_error), // loading error message
					null // no result
			);
			return null;
		}

		boolean canDecode = canDecode(context, modifiedUri);
		if(!canDecode) {
			result = createOutcome(
				true,
				false, // not loaded
				context.getString(R.string.loading_error), // loading error message
				null // no result
			);
			return null;
		}
		
		try {
			BitmapHelper.loadBitmap(context, modifiedUri, bitmap, tempBitmap);
		} catch(Exception e) {
			return onLoadFailed(e, "reusableLoading failed", params);
		}
		
		if(transformEnabled) {
			try {
				transformBitmap(bitmap, modifiedUri, tempBitmap);
				// The transform leaves the main buffer at its final size; syncing gives the temp
				// buffer the same size and config.
				if(reusableBitmap != null) {
					reusableBitmap.syncBuffers();
				}
			} catch(Exception e) {
				return onLoadFailed(e, "reusableTransforming failed", params);
			}
		}
		
		Log.i("test", "loaded bitmap width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());

		// A ReusableBitmap acts as its own processor; plain bitmaps get a new one only when
		// processorEnabled is set.
		BitmapProcessor proc = reusableBitmap;
		if (proc == null && processorEnabled) {
			proc = new BitmapProcessor(bitmap);
		}

		File saveFile = hasLocalFile(modifiedUri) ? localFile : null;
		this.result = createOutcome(
				true,
				true,
				null,
				new LoadResult(bitmap, proc, saveFile));
		return null;
	}
	
	@TargetApi(19)
	private void transformBitmap(Bitmap result, Uri modifiedUri, Bitmap tempBitmap) throws IOException, IllegalArgumentException {
		// Both buffers are reconfigured to the same final size below, so they must have equal
		// allocations; reconfigure also throws if that size needs more bytes than the allocation
		// holds, and the caller sends this to onLoadFailed.
		if(result.getAllocationByteCount() != tempBitmap.getAllocationByteCount()) {
			throw new IllegalArgumentException("tempBitmap should have the same size as transformed one");
		}

		RectF src = new RectF(0, 0, result.getWidth(), result.getHeight());

		Matrix transform = getTransformMatrix(context, modifiedUri, result);
		
		// Rotate?
		if (rotation != null) {
			transform.postRotate(rotation.degrees);
		}

		// Need output size?
		if (outputSize != null) {
			// Scales so the transformed bounds become exactly outputSize; e.g. bounds of 2000 x
			// 1000 and an output of 1000 x 500 give 0.5 on both axes. mapRect overwrites src,
			// hence the reset below.
			transform.mapRect(src);
			transform.postScale(outputSize.x / src.width(), outputSize.y / src.height());
		}

		// src is the position of input image in output image coordinates
		src.set(0, 0, result.getWidth(), result.getHeight());
		transform.mapRect(src);

		// Determine output size
		int finalWidth = outputSize != null ? outputSize.x : Math.round(src.width());
		int finalHeight = outputSize != null ? outputSize.y : Math.round(src.height());

		tempBitmap.reconfigure(finalWidth, finalHeight, bitmap.getConfig());

		// Draw the transformed image into tempBitmap using Canvas
		Canvas c = new Canvas(tempBitmap);
		// reconfigure does not reset pixel contents, so the buffer is cleared before drawing.
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Shifts the image so its bounds start at 0,0; e.g. a 90-degree rotation of a 400 x 300
		// image, with no other transform, maps x into -300..0, and translating by 300 brings it
		// into view.
		c.translate(-src.left, -src.top);
		c.concat(transform);
		c.drawBitmap(result, new Rect(0, 0, result.getWidth(), result.getHeight()), new RectF(0, 0, result.getWidth(), result.getHeight()), null);
		c.setBitmap(null);
		
		
		// The source pixels are already in tempBitmap, so bitmap can be resized and overwritten
		// with the result.
		bitmap.reconfigure(finalWidth, finalHeight, bitmap.getConfig());
		c = new Canvas(bitmap);
		
		
		c.drawBitmap(tempBitmap, new Matrix(), null);
		c.setBitmap(null);
	}
	
	protected Void onLoadFailed(Exception e, String message, Void... params){
		Log.e("ReusableLoadImageTask", message, e);
		// Only buffers from a ReusableBitmap are recycled; bitmaps passed in directly are left
		// untouched.
		if(reusableBitmap != null) {
			reusableBitmap.getBitmap().recycle();
			reusableBitmap.getTempBitmap().recycle();
		}
		return super.doInBackground(params);
	}
}
