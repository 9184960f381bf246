/*
 * An ImageView that draws its thumbnail normally, then paints the lock and "new" bitmaps over it.
 * Each label goes where its SizeObtainer places it relative to the thumbnail's on-screen
 * rectangle. Last comes a centred white caption near the bottom. setImages stores all four parts
 * and redraws. The obtainers are set separately and are used at the next draw.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A grid tile: the thumbnail as its image, the lock and "new" labels where their SizeObtainers
 * put them, and the overlay text along the bottom.
 */
public class GridPictureImageView extends ImageView {

	public interface SizeObtainer {
		/**
		 * Where an imageWidth x imageHeight label goes in an areaWidth x areaHeight view; rectF is
		 * the thumbnail's bounds in the view.
		 */
		RectF getRect(RectF rectF, int imageWidth, int imageHeight, int areaWidth, int areaHeight);
	}

	private Bitmap bitmap;
	private Bitmap lock;
	private Bitmap newLabel;
	private String overlay;
	private SizeObtainer lockSizeObtainer;
	private SizeObtainer newLabelSizeObtainer;
	/**
	 * Bitmap filtering smooths the labels when they are scaled into their rectangles.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GridPictureImageView(Context context) {
		this(context, null);
	}

	public GridPictureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The black shadow keeps the white caption readable on light thumbnails.
		textPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
	}

	public void setImages(Bitmap bitmap, Bitmap lock, Bitmap newLabel, String overlay) {
		this.bitmap = bitmap;
		this.lock = lock;
		this.newLabel = newLabel;
		this.overlay = overlay;
		setImageBitmap(bitmap);
		// Forces a redraw even when the same thumbnail is set again but the labels or caption
		// changed.
		invalidate();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setLockSizeObtainer(SizeObtainer lockSizeObtainer) {
		this.lockSizeObtainer = lockSizeObtainer;
	}

	public void setNewLabelSizeObtainer(SizeObtainer newLabelSizeObtainer) {
		this.newLabelSizeObtainer = newLabelSizeObtainer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A cached thumbnail is recycled when the cache drops it; the grid sets it again.
		if (bitmap != null && bitmap.isRecycled()) {
			return;
		}
		super.onDraw(canvas);
		// Without a drawable, labels are placed relative to the whole view.
		RectF imageRect = new RectF(0, 0, getWidth(), getHeight());
		if (getDrawable() != null) {
			// The drawable's bounds are mapped through the image matrix and shifted by the
			// padding. For example, bounds 100x50 with scale 2 and translate (0, 50) become (0,
			// 50, 200, 150), and 8 px padding makes that (8, 58, 208, 158).
			imageRect.set(getDrawable().getBounds());
			getImageMatrix().mapRect(imageRect);
			imageRect.offset(getPaddingLeft(), getPaddingTop());
		}
		// The lock is drawn first, so the "new" label lies on top where they overlap.
		drawLabel(canvas, lock, lockSizeObtainer, imageRect);
		drawLabel(canvas, newLabel, newLabelSizeObtainer, imageRect);
		if (!TextUtils.isEmpty(overlay)) {
			// The text size is an eighth of the height. The baseline sits at 95% of the height,
			// raised by the descent so descenders stay above that line; for example, a 160 px view
			// gives 20 px text based at 152 minus the descent.
			textPaint.setTextSize(getHeight() / 8f);
			canvas.drawText(overlay, getWidth() / 2f, getHeight() * 0.95f - textPaint.descent(), textPaint);
		}
	}

	/**
	 * Without a SizeObtainer the label keeps its own size in the top left corner.
	 */
	private void drawLabel(Canvas canvas, Bitmap label, SizeObtainer sizeObtainer, RectF imageRect) {
		if (label == null) {
			return;
		}
		RectF rect = sizeObtainer != null
				? sizeObtainer.getRect(imageRect, label.getWidth(), label.getHeight(), getWidth(), getHeight())
				: new RectF(0, 0, label.getWidth(), label.getHeight());
		// A null source rect stretches the whole label into rect.
		canvas.drawBitmap(label, null, rect, paint);
	}
}
