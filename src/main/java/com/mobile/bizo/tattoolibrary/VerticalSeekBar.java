/*
 * The superclass does all its layout, thumb placement and drawing in a horizontal frame. Each
 * override here either swaps width and height on the way in or rotates the canvas. Touch handling
 * is replaced so that the vertical coordinate drives the progress, and the stored change listener
 * still gets its start and stop tracking calls.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar turned a quarter left: progress 0 at the bottom, the maximum at the top. The bar is
 * laid out and drawn as a horizontal one of swapped size, and touches are mapped from the height.
 */
public class VerticalSeekBar extends SeekBar {
	/**
	 * Kept here because the touch handling below replaces the superclass's and must send the start
	 * and stop tracking calls itself.
	 */
	private OnSeekBarChangeListener changeListener;

	public VerticalSeekBar(Context context) { super(context); }
	public VerticalSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }
	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	/**
	 * The superclass sizes its track from the swapped values, so its length becomes the view's
	 * height.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(h, w, oldh, oldw); }

	@Override protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The superclass measures as if the bar lay flat, so the specs go in swapped and the
		// measured result is swapped back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth()); }

	/**
	 * After rotating −90 degrees and shifting by the height, drawing x = 0 lands at the bottom of
	 * the view and x = height at the top, so the horizontal bar appears to run upward.
	 */
	@Override protected synchronized void onDraw(Canvas canvas) { canvas.rotate(-90); canvas.translate(-getHeight(), 0); super.onDraw(canvas); }

	/**
	 * The superclass places the thumb along the view's width, so it is placed again along the
	 * height.
	 */
	@Override public synchronized void setProgress(int progress) { super.setProgress(progress); onSizeChanged(getWidth(), getHeight(), 0, 0); }

	/**
	 * Passed on as well, so the superclass still reports progress changes to the listener.
	 */
	@Override public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) { super.setOnSeekBarChangeListener(listener); changeListener = listener; }

	@Override public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false and takes no touch.
		if (!isEnabled()) return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: setPressed(true); if (changeListener != null) changeListener.onStartTrackingTouch(this); trackTouch(event.getY()); break;
			case MotionEvent.ACTION_MOVE: trackTouch(event.getY()); break;
			case MotionEvent.ACTION_UP: trackTouch(event.getY()); setPressed(false); if (changeListener != null) changeListener.onStopTrackingTouch(this); break;
			case MotionEvent.ACTION_CANCEL: setPressed(false); if (changeListener != null) changeListener.onStopTrackingTouch(this); break;
			default: break; }
		// Every action is consumed while enabled, so the view keeps getting the move and up events
		// of a gesture.
		return true; }

	// The track runs from the bottom padding up to the top one, measured along the height
	private void trackTouch(float y) {
		// The left and right paddings stand for the bottom and top ends of the rotated track.
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		// With a height of 200 and 10 of padding each side, available is 180. A touch at y = 100
		// gives (200 − 10 − 100) / 180 = 0.5, so with a maximum of 100 the progress is 50. If
		// available is 0 or less, the scale is 0.
		float scale = available > 0 ? (getHeight() - getPaddingLeft() - y) / available : 0f;
		// The scale is clamped to 0–1, so touches past either end pin the thumb at 0 or at the
		// maximum.
		setProgress(Math.round(Math.max(0f, Math.min(1f, scale)) * getMax())); }
}
