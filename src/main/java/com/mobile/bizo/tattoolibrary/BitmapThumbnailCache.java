/*
 * Thumbnail loader that decodes each image straight into the bitmap passed as the key. decodeUri
 * checks the key, lets BitmapHelper load the uri into it with tempBitmap as scratch space, and
 * returns that same bitmap. A key that is not a Bitmap fails with an IOException.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.NotAvailableException;

import java.io.IOException;

/**
 * Makes each thumbnail in the pooled bitmap passed as the key, decoding through tempBitmap. A
 * pooled bitmap is drawn over again for another photo, so these are not cached.
 */
public class BitmapThumbnailCache extends BitmapLoader {

	protected Bitmap tempBitmap;

	public BitmapThumbnailCache(Context context, Bitmap tempBitmap) {
		super(context, 1);
		this.tempBitmap = tempBitmap;
	}

	@Override
	protected Bitmap decodeUri(Uri uri, Object key) throws IOException {
		if (!(key instanceof Bitmap)) {
			// Failures are reported as IOException, which decodeUri's signature allows.
			throw new IOException("No pooled bitmap for the thumbnail of " + uri);
		}
		try {
			BitmapHelper.loadBitmap(context, uri, (Bitmap) key, tempBitmap);
		} catch (NotAvailableException e) {
			// NotAvailableException is wrapped, so callers only handle IOException.
			throw new IOException(e);
		}
		// The result is the caller's own bitmap, now filled; no new bitmap is allocated here.
		return (Bitmap) key;
	}
}
