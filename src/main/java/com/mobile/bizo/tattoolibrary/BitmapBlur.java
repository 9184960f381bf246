/*
 * Blurs a bitmap in place with RenderScript's built-in Gaussian blur. The constructor prepares a
 * RenderScript context, an input allocation made from the bitmap and an output allocation of the
 * same type. blur runs the script and copies the result back into the bitmap, and release destroys
 * all of these objects. Callers may pass their own RenderScript and allocations to share them.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapBlur {

    private Bitmap bitmap;

    private RenderScript renderScript;

    private ScriptIntrinsicBlur blurScript;

    private Allocation input, output;

    public BitmapBlur(Context context, Bitmap bitmap) {
        this(context, bitmap, null, null, null);
    }

    public BitmapBlur(Context context, Bitmap bitmap, RenderScript renderScript, Allocation input, Allocation output) {
        this.bitmap = bitmap;
        this.renderScript = renderScript != null ? renderScript : RenderScript.create(context);
        this.input = input != null ? input : Allocation
                .createFromBitmap(this.renderScript, bitmap);
        this.output = output != null ? output : Allocation
                .createTyped(this.renderScript, this.input.getType());
        // U8_4 is four 8-bit channels per pixel, matching ARGB_8888 bitmaps.
        blurScript = ScriptIntrinsicBlur.create(this.renderScript, Element
                .U8_4(this.renderScript));
    }

    public void blur(float radius) {
        blurScript.setRadius(radius);
        blurScript.setInput(input);
        blurScript.forEach(output);

        // Writes over the bitmap given to the constructor instead of returning a new one.
        output.copyTo(bitmap);
    }

    /**
     * Destroys the script, the allocations and RenderScript in reverse order of creation, each in
     * its own try so that one failure does not skip the rest. Objects the caller passed in are
     * destroyed too, and blur must not be called afterwards.
     */
    public void release() {
        bitmap = null;

        try {
            blurScript.destroy();
        } catch (Exception e) {
            // ignore
        }

        try {
            output.destroy();
        } catch (Exception e) {
            // ignore
        }

        try {
            input.destroy();
        } catch (Exception e) {
            // ignore
        }

        try {
            renderScript.destroy();
        } catch (Exception e) {
            // ignore
        }
    }

}
