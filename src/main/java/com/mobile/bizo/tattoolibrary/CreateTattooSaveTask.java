/*
 * Renders a cropped region of a source bitmap, clipped by a mask, to a new PNG file in the
 * background. renderToFile maps the fractional area onto source pixels and draws that region into
 * a target bitmap. It then draws the mask over it with DST_IN, which scales each target pixel by
 * the mask's alpha, and writes the result to disk. If setResultBitmap supplied a shared bitmap
 * before execution, createTargetBitmap reuses its allocation and shrinks the output to fit.
 * Otherwise it allocates a full-size bitmap, which is recycled after writing.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;

public class CreateTattooSaveTask extends BitmapLoadTask {
	protected SaveParams saveParams;
	/**
	 * Optional reusable allocation. It is never recycled here, so whoever passed it in stays
	 * responsible for it.
	 */
	protected Bitmap resultBitmap;

	public CreateTattooSaveTask(Context context, SaveParams saveParams) {
		super(context, context.getString(R.string.save_wait));
		
		this.saveParams = saveParams;
	}

	@Override
	protected Void doInBackground(Void... params) {
		File tattooFile = renderToFile(saveParams);
		
		boolean success = tattooFile != null;
		result = new CachedEntry(true, success, success ? null : "Error while saving tattoo");
		result.setData(tattooFile);
		
		return null;
	}
	
	@TargetApi(19)
	protected Bitmap createTargetBitmap(Rect targetFrame) {
		Bitmap target = null;
		
		if(resultBitmap != null) {
			final float areaPixels = targetFrame.width() * 1f * targetFrame.height();
			final float maxAreaPixels = resultBitmap.getAllocationByteCount() / 4;
			final float areaPixelRatio = maxAreaPixels / areaPixels;
			// Taking the minimum with 1 keeps the scale from enlarging the output when the shared
			// allocation is bigger than needed.
			final double saveScale = Math.sqrt(Math.min(areaPixelRatio, 1f));
			
			try {
				int bitmapWidth = (int)(targetFrame.width() * saveScale);
				int bitmapHeight = (int)(targetFrame.height() * saveScale);
				resultBitmap.reconfigure(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				// The shared bitmap still holds the previous save's pixels.
				resultBitmap.eraseColor(Color.TRANSPARENT);
				target = resultBitmap;
			} catch(IllegalArgumentException e) {
				Log.e("CreateTattooSaveTask", "Failed to use save bitmap", e);
			}
		}
		
		if(target == null) {
			target = Bitmap.createBitmap(targetFrame.width(), targetFrame.height(), Bitmap.Config.ARGB_8888);			
		}
		
		return target;
	}

	protected File renderToFile(SaveParams saveParams) {
		int sourceWidth = saveParams.source.getWidth();
		int sourceHeight = saveParams.source.getHeight();
		
		// area holds fractions of the source size, e.g. left 0.25 on a 1000 px wide source gives x
		// = 250; the casts truncate toward zero.
		Rect targetFrame = new Rect((int)(saveParams.area.left * sourceWidth),
				(int)(saveParams.area.top * sourceHeight),
				(int)(saveParams.area.right * sourceWidth),
				(int)(saveParams.area.bottom * sourceHeight));
		
		Bitmap target = createTargetBitmap(targetFrame);
		Rect targetBounds = new Rect(0, 0, target.getWidth(), target.getHeight());
		
		Canvas canvas = new Canvas(target);
		// Scales the frame region of the source onto the whole target, which is smaller than the
		// frame when the shared bitmap was shrunk.
		canvas.drawBitmap(saveParams.source, targetFrame, targetBounds, null);
		
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// The mask is sampled with the same source frame, so it has to share the source's
		// dimensions for the two regions to line up.
		canvas.drawBitmap(saveParams.mask, targetFrame, targetBounds, maskPaint);
		
		File resultFile = PicturesManager.newCustomTattooFile(context);
		try {
			SaveImageTask.writeBitmap(context, target, resultFile, Bitmap.CompressFormat.PNG, false);
		} catch(IOException e) {
			Log.e("CreateTattooSaveTask", "Failed to save tattoo", e);
			
			// Deletes the partial file, and the null return makes doInBackground report failure.
			resultFile.delete();
			resultFile = null;
		}
		
		try {
			// Detaches the target from the canvas; any error here is ignored because the file
			// result is already decided.
			canvas.setBitmap(null);
		} catch(Throwable e) {}
		
		// Only a bitmap allocated in this call is recycled; the shared one stays usable for the
		// next save.
		if(target != resultBitmap) {
			target.recycle();
		}
		
		return resultFile;
	}
	
	public void setResultBitmap(Bitmap resultBitmap) {
		this.resultBitmap = resultBitmap;
	}
	
	public static class SaveParams {
		public final Bitmap source;
		public final Bitmap mask;
		public final RectF area;
		
		public SaveParams(Bitmap source, Bitmap mask, RectF area) {
			this.source = source;
			this.mask = mask;
			this.area = area;
		}
	}
}
