/*
 * Produces rotated bitmaps in right-angle steps. The background task computes the rotated size,
 * gets a destination bitmap of that size from the BitmapProcessor, draws into it, and stores the
 * result in a successful CachedEntry. rotate does the same synchronously, allocating its own
 * destination. Both go through rotateInto and then drawRotated, which shifts the canvas so the
 * rotated image lands at the origin.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Objects;

/**
 * Rotates a bitmap by a right-angle multiple on a background thread into a bitmap taken from
 * bitmapProvider. The result is stored as data in a successful CachedEntry.
 */
public class RotateBitmapTask extends BitmapLoadTask {

  private Bitmap bitmap;
  private RotationAngle angle;
  private BitmapProcessor bitmapProvider;

  public RotateBitmapTask(Context context, Bitmap base, RotateBitmapTask.RotationAngle angle, BitmapProcessor bitmapProvider) {
    super(context, context.getString(R.string.loading_wait));
    this.bitmap = base;
    this.angle = angle;
    this.bitmapProvider = bitmapProvider;
  }

  /**
   * Source and destination must differ, because drawRotated clears the destination before drawing
   * the source. A null angle throws NullPointerException.
   */
  public static void rotateInto(Bitmap srcBitmap, Bitmap dstBitmap, RotationAngle angle) {
    Objects.requireNonNull(angle, "RotationAngle cannot be null");

    if (srcBitmap == dstBitmap) {
      throw new IllegalArgumentException("srcBitmap should be different than dstBitmap");
    }

    Matrix matrix = new Matrix();
    matrix.postRotate(angle.degrees);

    drawRotated(srcBitmap, dstBitmap, matrix);
  }

  private static Point computeRotatedSize(Bitmap bitmap, RotationAngle angle) {
    // ANGLE_0 and ANGLE_180 keep the size; a quarter turn swaps it, so 400x300 becomes 300x400.
    boolean keepsSize = angle == RotationAngle.ANGLE_0 || angle == RotationAngle.ANGLE_180;
    return new Point(
      keepsSize ? bitmap.getWidth() : bitmap.getHeight(),
      keepsSize ? bitmap.getHeight() : bitmap.getWidth()
    );
  }

  public static Bitmap rotate(Bitmap srcBitmap, RotationAngle angle) {
    Objects.requireNonNull(angle, "RotationAngle cannot be null");

    // For no rotation the same instance is returned, not a copy.
    if (angle == RotationAngle.ANGLE_0) {
      return srcBitmap;
    }

    Point rotatedSize = computeRotatedSize(srcBitmap, angle);
    // getConfig can be null for some bitmaps, so ARGB_8888 is used as a fallback.
    Bitmap.Config config = srcBitmap.getConfig() != null ? srcBitmap.getConfig() : Bitmap.Config.ARGB_8888;

    Bitmap dstBitmap = Bitmap.createBitmap(rotatedSize.x, rotatedSize.y, config);
    rotateInto(srcBitmap, dstBitmap, angle);
    return dstBitmap;
  }


  public static void drawRotated(final Bitmap bitmap, final Bitmap into, final Matrix matrix) {
    final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    // Get bounds of result:
    final RectF srcFlt = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    final RectF rect = new RectF();
    // For 400x300 turned 90 degrees, the mapped rect is left -300, top 0, right 0, bottom 400. The
    // translate below shifts it by 300 px so it fills the 300x400 destination.
    matrix.mapRect(rect, srcFlt);

    Canvas canvas = new Canvas(into);
    // The destination may hold old pixels, since the provider can return a reused bitmap.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    // Move so result will be visible on canvas:
    canvas.translate(-rect.left, -rect.top);
    canvas.concat(matrix);
    canvas.drawBitmap(bitmap, src, srcFlt, null);
    try {
      // Detaches the canvas from the destination; a NullPointerException here is swallowed.
      canvas.setBitmap(null);
    } catch (NullPointerException e) { /* nothing */ }
  }

  @Override
  protected Void doInBackground(Void... params) {

    Point rotatedSize = computeRotatedSize(bitmap, angle);

    // If the provider returned the source bitmap itself, rotateInto throws.
    Bitmap rotated = bitmapProvider.obtainBitmap(rotatedSize.x, rotatedSize.y, bitmap);

    rotateInto(bitmap, rotated, angle);

    result = new CachedEntry(true, true, null);
    // The rotated bitmap travels as the entry's data.
    result.setData(rotated);

    return null;
  }

  public enum RotationAngle {
    ANGLE_0(0),
    ANGLE_90(90),
    ANGLE_180(180),
    ANGLE_270(270);

    public final int degrees;

    RotationAngle (int degrees) {
      this.degrees = degrees;
    }

    public static RotationAngle fromDegrees(int degrees) {
      // 450 reduces to 90 and maps to ANGLE_90. -90 stays -90 under Java's %, so it returns null,
      // as any non-right angle does.
      degrees = degrees % 360;
      for (RotationAngle angle : RotationAngle.values()) {
        if (angle.degrees == degrees) {
          return angle;
        }
      }
      return null;
    }
  }
}
