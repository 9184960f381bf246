package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

/**
 * Named bitmap with an optional size.
 */
public class BitmapEntry {

    public final String name;
    public final Bitmap bitmap;
    /**
     * When false, size is 0 and carries no meaning.
     */
    public final boolean sized;
    public final int size;

    public BitmapEntry(String name, Bitmap bitmap) {
        this(name, bitmap, false, 0);
    }

    public BitmapEntry(String name, Bitmap bitmap, int size) {
        // Marks the entry as sized even when the given size is 0.
        this(name, bitmap, true, size);
    }

    private BitmapEntry(String name, Bitmap bitmap, boolean hasSize, int currentSize) {
        this.name = name;
        this.bitmap = bitmap;
        this.sized = hasSize;
        this.size = currentSize;
    }
}
