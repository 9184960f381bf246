/*
 * Loads an image in place into two bitmaps supplied by the caller, and falls back to the
 * superclass's normal loading when the in-place load throws. On success the result holds both
 * bitmaps, with the target reshaped to the source's size and config.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

public class ReusableCreateTattooTask extends CreateTattooLoadTask {

	protected Bitmap sourceBitmap;
	
	protected Bitmap targetBitmap;
	
	public ReusableCreateTattooTask(Context context, Uri uri, Bitmap sourceBitmap, Bitmap targetBitmap) {
		super(context, uri);
		this.sourceBitmap = sourceBitmap;
		this.targetBitmap = targetBitmap;
	}
	
	@TargetApi(19)
	@Override
	protected Void doInBackground(Void... params) {
		boolean canDecode = ReusableLoadImageTask.canDecode(context, uri);
		// An image that cannot be decoded ends the task with an error entry, without trying the
		// fallback.
		if(!canDecode) {
			result = new CachedEntry(true, false, "Error while decoding bitmap");
			return null;
		}
		
		try {
			BitmapHelper.loadBitmap(context, uri, sourceBitmap, targetBitmap);
			// Brings the target to the same dimensions and config as the loaded source.
			targetBitmap.reconfigure(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
		} catch(Exception e) {
			((TattooLibraryApp)context.getApplicationContext()).reportException(e, null);
			Log.e("ReusableCreateTattooLoadTask", "reusableLoading failed", e);
			return super.doInBackground(params);
		}
		
		result = new CachedEntry(true, true, null);
		result.setData(new LoadResult(sourceBitmap, targetBitmap, uri, false));
		
		return null;
	}
}
