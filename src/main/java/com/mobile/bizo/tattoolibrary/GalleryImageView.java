/*
 * Draws a thumbnail bitmap center-cropped to fill the view, then draws the ImageView's own content
 * over it. setThumbBitmap swaps the bitmap and schedules a redraw, and any exception while drawing
 * is logged and not rethrown.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class GalleryImageView extends ImageView {

	private Bitmap thumbBitmap;
	private Rect sourceRect = new Rect();
	private RectF destRect = new RectF();

	public GalleryImageView(Context context) {
		super(context);
	}

	public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			// With a border of 0 the destination rectangle covers the whole view.
			int borderSize = 0;

			int allWidth = getWidth();
			int allHeight = getHeight();
			if (thumbBitmap != null && allWidth > 0 && allHeight > 0) {
				int thumbSrcWidth = thumbBitmap.getWidth();
				int thumbSrcHeight = thumbBitmap.getHeight();
				// center-crop the thumbnail to the view's aspect ratio
				float filledRatio = Math.min(thumbSrcWidth / (allWidth - borderSize * 2f), thumbSrcHeight
						/ (allHeight - borderSize * 2f));
				// Example: a 400x300 thumbnail in a 200x200 view gives ratio min(2, 1.5) = 1.5, a
				// 300x300 source, offsets 50 and 0, so source (50,0,350,300) is scaled onto the
				// view.
				int srcWidth = (int) (filledRatio * (allWidth - borderSize * 2));
				int srcHeight = (int) (filledRatio * (allHeight - borderSize * 2));

				int srcDx = (thumbSrcWidth - srcWidth) / 2;
				int srcDy = (thumbSrcHeight - srcHeight) / 2;

				sourceRect.set(srcDx, srcDy, srcWidth + srcDx, srcHeight + srcDy);
				destRect.set(borderSize * 1f, borderSize * 1f, allWidth - borderSize * 1f, allHeight - borderSize * 1f);

				canvas.drawBitmap(thumbBitmap, sourceRect, destRect, null);
			}
			// The thumbnail is drawn first, so the ImageView's own drawable and background paint
			// on top of it.
			super.draw(canvas);
		} catch (Exception ex) {
			Log.e("GalleryImageView", new StringBuilder("Exception while drawing view: ").append(ex.getMessage()).toString());
		}
	}

	public Bitmap getThumbBitmap() {
		return thumbBitmap;
	}

	/**
	 * Passing null clears the thumbnail; invalidate makes the view redraw with the new bitmap.
	 */
	public void setThumbBitmap(Bitmap thumbBitmap) {
		this.thumbBitmap = thumbBitmap;
		invalidate();
	}

}
