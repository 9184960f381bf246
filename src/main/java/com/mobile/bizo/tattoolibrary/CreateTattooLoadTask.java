/*
 * Loads an image from a content Uri in the background, downsampled to a pixel budget, and pairs it
 * with a blank ARGB_8888 bitmap of the same size. doInBackground calls decodeBitmap and allocates
 * the mask only when decoding produced a bitmap. It then stores both, with the Uri, in a
 * LoadResult inside the inherited result entry. decodeBitmap reads the stream twice: first for
 * dimensions only, then for pixels with the computed sample size.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class CreateTattooLoadTask extends BitmapLoadTask {
	protected Uri uri;
	/**
	 * Pixel budget passed to BitmapHelper.getMaxSizeSampleSize when choosing the decode sample
	 * size.
	 */
	protected long maxPixels;
	
	public static final int MAX_WIDTH = 1280;
	public static final int MAX_HEIGHT = 540;
	/**
	 * 1280 * 540 = 691,200 pixels; the int product fits without overflow before it is widened to
	 * long.
	 */
	public static final long DEFAULT_MAX_PIXELS = MAX_WIDTH * MAX_HEIGHT;

	public CreateTattooLoadTask(Context context, Uri uri) {
		this(context, uri, DEFAULT_MAX_PIXELS);
	}
	
	public CreateTattooLoadTask(Context context, Uri uri, long maxPixels) {
        super(context, context.getString(R.string.loading_wait));
        
        this.uri = uri;
        this.maxPixels = maxPixels;
    }
	
	@SuppressLint("NewApi")
	private Bitmap decodeBitmap() throws FileNotFoundException {
		BitmapFactory.Options o = new BitmapFactory.Options();
        // Disables density scaling, so the measured and decoded sizes are the stored image's own
        // pixel sizes.
        o.inScaled = false;
        
        // Decode image size
        o.inJustDecodeBounds = true;
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(input, null, o);
        BitmapHelper.closeStream(input);
            
        // The bounds pass has filled outWidth and outHeight; clearing the flag makes the second
        // pass allocate pixels.
        o.inJustDecodeBounds = false;
        o.inSampleSize = BitmapHelper.getMaxSizeSampleSize(o.outWidth, o.outHeight, maxPixels);
        // A fresh stream is opened because the bounds pass has already consumed and closed the
        // first one.
        input = context.getContentResolver().openInputStream(uri);
        Bitmap result = BitmapFactory.decodeStream(input, null, o);
        BitmapHelper.closeStream(input);
        // getConfig returns null for pixel formats outside the public Config values; such a bitmap
        // is switched to ARGB_8888.
        if(result != null && result.getConfig() == null) {
        	Log.i("CreateTattooLoadTask", "bitmap config null");
        	boolean reconfigured = true;
        	try {
        		// reconfigure needs API 19, hence the NewApi suppression, and may throw; catching
        		// Throwable also covers errors raised by the call itself on older systems.
        		result.reconfigure(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
        	} catch(Throwable e) {
        		Log.i("CreateTattooLoadTask", "bitmap reconfigure failed");
        		reconfigured = false;
        	}
        	// fall back to an ARGB_8888 copy when the bitmap cannot be reconfigured in place
        	if(!reconfigured) {
        		Bitmap copy = result.copy(Bitmap.Config.ARGB_8888, false);
        		result.recycle();
        		result = copy;
        	}
        }
        return result;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		Bitmap mainBitmap = null;
        Bitmap rectMaskBitmap = null;
        
        try {
            mainBitmap = decodeBitmap();
            if(mainBitmap != null) {
                // A newly created bitmap starts fully transparent, and matching the image size
                // keeps image and mask in the same pixel coordinates.
                rectMaskBitmap = Bitmap.createBitmap(mainBitmap.getWidth(), mainBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
        } catch(FileNotFoundException e) {
        	Log.e("CreateTattooLoadTask", "loading failed", e);
        }
        
        boolean success = mainBitmap != null;
		// Failure is signalled by the CachedEntry flag. LoadResult is built with success true
		// either way, and image and mask are null after a failed decode.
		result = new CachedEntry(true, success, success ? null : "Error while decoding bitmap");
		result.setData(new LoadResult(mainBitmap, rectMaskBitmap, uri, true));
		
		return null;
	}
	
	/**
	 * Carries the decoded image, its empty mask and the source Uri back to the caller through the
	 * result entry.
	 */
	public static class LoadResult {
		public final Bitmap image;
		public final Bitmap mask;
		public final Uri uri;
		public final boolean success;
		
		public LoadResult(Bitmap image, Bitmap mask, Uri uri, boolean success) {
			this.image = image;
			this.mask = mask;
			this.uri = uri;
			this.success = success;
		}
	}
}
