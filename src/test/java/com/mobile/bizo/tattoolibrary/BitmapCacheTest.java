/*
 * Checks that BitmapCache evicts by total byte size, least recently used first, and recycles what
 * it drops. A repeated put of the same bitmap under the same key leaves that bitmap alive.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @Test
    public void evictsLeastRecentlyUsedByByteBudgetAndRecyclesIt() {
        Bitmap first = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A 10x10 ARGB_8888 bitmap takes 400 bytes, so the budget is 401. One bitmap fits; two, at
        // 800 bytes, do not.
        BitmapCache cache = new BitmapCache(first.getAllocationByteCount() + 1);
        cache.put("a", first);
        cache.put("a", first);
        assertFalse(first.isRecycled());
        cache.put("b", second);
        assertNull(cache.get("a"));
        assertTrue(first.isRecycled());
        assertSame(second, cache.get("b"));
        assertFalse(second.isRecycled());
    }
}
