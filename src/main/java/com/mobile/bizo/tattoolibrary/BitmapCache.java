/*
 * An LRU cache of bitmaps, sized by allocated bytes, that recycles each bitmap when it is evicted,
 * removed or replaced by a different bitmap.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * Cache which recycles bitmaps when they are removed.
 */
public class BitmapCache extends LruCache<Object, Bitmap> {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    @SuppressLint("NewApi")
    protected int sizeOf(Object key, Bitmap value) {
        return value.getAllocationByteCount();
    }

    @Override
    protected synchronized void entryRemoved(
            boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
        // Putting the same bitmap again under its key must not recycle it.
        if (newValue != oldValue) {
            oldValue.recycle();
        }
    }
}
