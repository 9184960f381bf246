/*
 * Replaces ImageView's own drawing, since onDraw never calls super, so scale type and drawable
 * bounds have no effect. Each draw picks the current drawable's bitmap when it is a
 * BitmapDrawable, otherwise the bitmap given to setDefaultThumbBitmap, and crops it to the view's
 * aspect ratio around its center.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap center-cropped, falling back to a default thumb bitmap.
 */
public class UsersContentThumbImageView extends ImageView {
	/**
	 * Reused across draws so onDraw allocates nothing.
	 */
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();

	private Bitmap defaultBitmap;

	public UsersContentThumbImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public UsersContentThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UsersContentThumbImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap b = defaultBitmap;

		Drawable currentDrawable = getDrawable();
		if (currentDrawable instanceof BitmapDrawable) {
			Bitmap tempBitmap = ((BitmapDrawable) currentDrawable).getBitmap();
			if (tempBitmap != null)
				b = tempBitmap;
		}

		try {
			int w = getWidth();
			int h = getHeight();
			// Nothing is drawn without a bitmap or before layout has given the view a size.
			if (b != null && w > 0 && h > 0) {
				int drawW = b.getWidth();
				int drawH = b.getHeight();

				// Do center-cropa zachowujemy termin najkrótszego boku --
				// reszta bokow zostanie wycięta
				float rx = (float) drawW / w;
				float ry = (float) drawH / h;
				// Example: a 400x300 bitmap in a 200x200 view gives rx 2, ry 1.5, r 1.5, a 300x300
				// crop and offsets 50 and 0, so the source is 50..350 by 0..300.
				float r = Math.min(rx, ry);
				int cw = (int) (r * w);
				int ch = (int) (r * h);
				int ox = (drawW - cw) / 2;
				int oy = (drawH - ch) / 2;
				srcRect.set(ox, oy, ox + cw, oy + ch);

				dstRect.set(0, 0, w, h);

				canvas.drawBitmap(b, srcRect, dstRect, null);
			}
		} catch (Exception ex) {
			Log.e("UsersContentThumbImageView",
					"Exception while drawing view: " + ex.getMessage());
		}
	}

	// Jeśli chcemy ustawić defaultThumb bitmapę
	public void setDefaultThumbBitmap(Bitmap bitmap) {
		// Only the reference is kept; the caller still owns the bitmap.
		defaultBitmap = bitmap;
	}

}
