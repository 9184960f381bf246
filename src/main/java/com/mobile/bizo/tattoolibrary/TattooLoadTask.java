/*
 * Decodes a tattoo item's image, optionally blurs it and hands the bitmap to the item.
 * loadTattooBitmap first tries to decode into a bitmap taken from MainActivity's tattoo cache
 * pool, using its temp bitmap. If that pool is unavailable or the attempt throws, it decodes
 * normally in two steps: a bounds pass, then a full decode with a sample size chosen from the
 * screen size, or 1 for large size. doInBackground runs the default path with blur and reports the
 * outcome through the inherited result entry.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.NotAvailableException;

import java.io.IOException;
import java.io.InputStream;

public class TattooLoadTask extends BitmapLoadTask {
	private TattooItem tattooItem;
	
	/**
	 * Shared by all instances and changed through setBlurRadius; a value of 0 or below disables
	 * blurring.
	 */
	private static float blurRadius = 1f;

	public TattooLoadTask(Context context, TattooItem tattooItem) {
		super(context, context.getString(R.string.loading_wait));
		this.tattooItem = tattooItem;
	}
	
	/**
	 * Blurs the bitmap in place with RenderScript's intrinsic blur, copying the output allocation
	 * back into the same bitmap. Returns false without changing the bitmap when blur is
	 * unsupported, the bitmap is null or the radius is not positive. Also returns false when
	 * RenderScript throws RSRuntimeException.
	 */
	private static boolean blurBitmap(Context context, Bitmap bitmap, float radius) {
		if(!isBlurSupported() || bitmap == null || radius <= 0f) {
			return false;
		}
		
		RenderScript rs = null;
		try {
			rs = RenderScript.create(context);
			
			Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 
					Allocation.USAGE_SCRIPT);
			
			// The output has the same type as the input, so copyTo can write it straight back into
			// the bitmap.
			Allocation output = Allocation.createTyped(rs, input.getType());
			
			ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			blurScript.setRadius(radius);
			blurScript.setInput(input);
			
			blurScript.forEach(output);
			
			output.copyTo(bitmap);
			return true;
		} catch(RSRuntimeException e) {
			Log.e("TattooLoadTask", "Blur failed", e);
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.destroy();
				} catch (Throwable e) {}
			}
		}
	}
	
	public static float getBlurRadius() {
		return blurRadius;
	}
	
	private static boolean isBlurSupported() {
		// Rules out ARMv5 and ARMv6 processors by the os.arch prefix.
		String cpuArch = System.getProperty("os.arch");
		return !cpuArch.startsWith("armv6") && !cpuArch.startsWith("armv5");
	}
	
	public static boolean loadTattoo(Context context, TattooItem tattooItem) {
		return loadTattooBitmap(context, tattooItem, false, true);
	}
	
	public static boolean loadTattooBitmap(final Context context, 
			final TattooItem tattooItem, boolean largeSize, boolean applyBlur) {
		
		// Pooled path. A failed attempt returns the bitmap to the pool, reports the exception and
		// falls through to the normal decode below.
		if(MainActivity.getTattooCache() != null && MainActivity.getTempBitmap() != null) {
			Bitmap tattooBitmap = MainActivity.getTattooCache().obtainPoolItem();
			try {
				BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
					@Override
					public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
						return tattooItem.openStream(context);
					}
				}, tattooBitmap, MainActivity.getTempBitmap());
				if(applyBlur) {
					blurBitmap(context, tattooBitmap, blurRadius);
				}
				// The second argument is false for a pooled bitmap and true for the freshly
				// decoded one below.
				tattooItem.setBitmap(tattooBitmap, false);
				return true;
			} catch (Exception e) {
				MainActivity.getTattooCache().recyclePoolItem(tattooBitmap);
				
				TattooLibraryApp app = (TattooLibraryApp)context.getApplicationContext();
				app.reportException(e, null);
				
				Log.e("TattooLoadTask", "reusableLoading failed", e);
			}
		}
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
		
		options.inJustDecodeBounds = true;
		InputStream input = tattooItem.openStream(context);
		BitmapFactory.decodeStream(input, null, options);
		BitmapHelper.closeStream(input);

		// largeSize only matters on this fallback path; pooled loading ignores it.
		if(largeSize) {
			options.inSampleSize = 1;
		} else {
			computeSampleSize(context, options);
		}
		
		options.inJustDecodeBounds = false;
		input = tattooItem.openStream(context);
		final Bitmap loadedBitmap = BitmapFactory.decodeStream(input, null, options);
		BitmapHelper.closeStream(input);
		
		if(applyBlur) {
			blurBitmap(context, loadedBitmap, blurRadius);
		}
		tattooItem.setBitmap(loadedBitmap, true);
		// A null bitmap from an undecodable stream is still passed to setBitmap, and false is
		// returned.
		return loadedBitmap != null;
	}
	
	private static double log2(double x) {
		return Math.log(x)/Math.log(2);
	}
	
	/**
	 * Chooses a power-of-two sample size so the decoded area is at most a square whose side is
	 * 0.67 of the shorter screen side. Example: a 1080x1920 screen gives a 723.6 px side and an
	 * area of 523,597. A 2000x2000 image then gives a ratio of 7.64, square root 2.76 and log2
	 * 1.47. The ceiling is 2, so inSampleSize is 4 and the result is 500x500.
	 */
	private static void computeSampleSize(Context context, BitmapFactory.Options options) {
		if(options.outWidth > 0 || options.outHeight > 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float maxDimension = Math.min(metrics.widthPixels, metrics.heightPixels) * 0.67f;
			
			float maxWidth = maxDimension;
			float maxHeight = maxWidth;
			
			// sample size must be power of 2
			options.inSampleSize = Math.max(1, (int)Math.pow(2.0, Math.ceil(log2(
					Math.sqrt((options.outWidth * options.outHeight)
							/ (maxWidth * maxHeight))))));
			
			Log.i("test", new StringBuilder("tattoo width=").append(options.outWidth)
					.append(", height=").append(options.outHeight)
					.append(", sampleSize=").append(options.inSampleSize).toString());
		}
	}
	
	/**
	 * Affects all later loads, since the radius is static.
	 */
	public static void setBlurRadius(float blurRadius) {
		TattooLoadTask.blurRadius = blurRadius;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// tattooItem is returned even on failure, so the caller can tell which item failed.
		boolean success = loadTattoo(context, tattooItem);
		
		result = new CachedEntry(true, success, success ? null : "Error while decoding bitmap");
		result.setData(tattooItem);
		
		return null;
	}
}
