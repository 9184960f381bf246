package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

/**
 * Named bitmap with an optional layer index.
 */
public class BitmapEntry {

    public final String name;
    public final Bitmap bitmap;
    /**
     * When false, index is 0 and carries no meaning.
     */
    public final boolean hasIndex;
    public final int index;

    public BitmapEntry(String name, Bitmap bitmap) {
        this(name, bitmap, false, 0);
    }

    public BitmapEntry(String name, Bitmap bitmap, int index) {
        // Marks the entry as indexed even when the given index is 0.
        this(name, bitmap, true, index);
    }

    private BitmapEntry(String name, Bitmap bitmap, boolean hasIndex, int index) {
        this.name = name;
        this.bitmap = bitmap;
        this.hasIndex = hasIndex;
        this.index = index;
    }
}
