/*
 * A tattoo item whose image comes from the app's bundled assets, found by a path within the given
 * AssetManager. Bitmap loading hands that path to the inherited decodeBitmap, and raw access opens
 * the asset directly.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetPicture extends TattooItem {
	
	private AssetManager assets;
	
	private String assetPath;
	
	public AssetPicture(AssetManager assets, String assetPath, String name,
            boolean isFree, int expansionId, boolean isBlack, boolean applicableForSticker) {
	    super(name, isFree, expansionId, isBlack, applicableForSticker);
	    
	    this.assets = assets;
	    this.assetPath = assetPath;
    }

	public String getAssetPath() {
		return assetPath;
	}
	
	@Override
	public Bitmap loadBitmap(Context context) {
		return decodeBitmap(context, assetPath);
	}

    /**
     * Returns null when the asset cannot be opened, after logging the error, so callers must check
     * for null. A returned stream belongs to the caller, who must close it.
     */
    @Override
    public InputStream openStream(Context context) {
        InputStream in = null;
        try {
            in = assets.open(assetPath);
        } catch (IOException e) {
            Log.e("AssetPicture", "Error while opening asset", e);
        }
        return in;
    }
}
