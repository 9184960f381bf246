/*
 * Checks CropType: the largest rectangle of its ratio, centred, while the original type keeps the
 * whole picture.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropTypeTest {

    @Test
    public void cropsTheLargestCentredRectangleOfItsRatio() {
        // On 400x300, ratio 1 gives 300x300 starting at x 50, and ratio 2 gives 400x200 starting
        // at y 50.
        assertEquals(new Rect(50, 0, 350, 300), new CropType(1, 1f).getCropRect(400, 300));
        assertEquals(new Rect(0, 50, 400, 250), new CropType(1, 2f).getCropRect(400, 300));
        assertEquals(new Rect(0, 0, 400, 300), new CropType.CropTypeOrg(2).getCropRect(400, 300));
    }
}
