/*
 * An ImageView that, on each onDraw, paints its image, then whatever an optional DrawCallback
 * draws, then a white stroked frame around its bounds, in that order. Every constructor calls
 * initPaint, which also switches the view to a software layer.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

public class EraseImagePreview extends ImageView {
	private DrawCallback drawCallback;
	private Paint strokePaint;

	public EraseImagePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaint();
	}

	public EraseImagePreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint();
	}

	public EraseImagePreview(Context context) {
		super(context);

		initPaint();
	}
	
	/**
	 * Converts density-independent pixels to whole pixels and truncates the result, e.g. 6 dp at a
	 * density of 2.5 gives 15 px.
	 */
	private int dpToPx(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
	
	protected void drawOverlay(Canvas canvas) {
		// The stroke is centered on the rectangle's outline, so half of its width lies outside the
		// view's bounds.
		canvas.drawRect(0, 0, getWidth(), getHeight(), strokePaint);
	}
	
	@SuppressLint("NewApi")
	protected void initPaint() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(dpToPx(6.0f));
	}

	public DrawCallback getDrawCallback() {
		return drawCallback;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The callback draws over the image but under the frame; with no callback, only the image
		// and the frame appear.
		if (drawCallback != null)
			drawCallback.draw(canvas);
		
		drawOverlay(canvas);
	}
	
	public void setDrawCallback(DrawCallback drawCallback) {
		this.drawCallback = drawCallback;
	}

	public interface DrawCallback {
		void draw(Canvas canvas);
	}
}
