/*
 * Draws the source image clipped to an inset frame, masks it with the overlay bitmap, and lets the
 * user drag a rectangular selection by any of its four edges or move it whole. resetBaseMatrix
 * derives the frame (bounds), the default selection and the minimum size from the view size, and
 * touch handling relies on them being set. onTouchEvent hit-tests the finger against the edges,
 * then dragSelection moves the chosen edge or the whole rectangle in view pixels, clamped to
 * bounds. getSelectedOrgArea maps the selection back through the base matrix into bitmap-relative
 * coordinates from 0 to 1.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View for selecting place from which tattoo should be applied.
 */
public class CreateTattooView extends BaseEffectView {

    private static final int COLOR_INVALID = Color.RED;
    private static final int COLOR_VALID = Color.MAGENTA;

    /**
     * A lighting filter with a black multiplier replaces every RGB channel with the added color,
     * tinting the arrow bitmap solid red or magenta while keeping its alpha.
     */
    private static final ColorFilter invalidFilter = new LightingColorFilter(Color.BLACK, COLOR_INVALID);
    private static final ColorFilter validFilter = new LightingColorFilter(Color.BLACK, COLOR_VALID);

    /**
     * Selection mode - based on which part of selection was touched.
     */
    private enum SelectMode {
        NONE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        MOVE
    }

    /**
     * The four edge handles; drawArrows reorders them so that the active one is drawn last.
     */
    private static final SelectMode handles[] = new SelectMode[]{SelectMode.LEFT, SelectMode.TOP, SelectMode.RIGHT, SelectMode.BOTTOM};

    protected static final String KEY_SCREEN_SELECTED_AREA = "screenSelectedArea";

    /**
     * Inset of the frame as a fraction of the view, half on each side, so 0.05 of the width is
     * left free at the left and at the right.
     */
    protected static final PointF MARGIN_RATIO = new PointF(0.1f, 0.1f);

    /**
     * Makes initPaints run at most once per instance.
     */
    protected boolean initialized;

    protected Paint layerPaint;

    protected Paint strokePaint;
    protected float strokeWidth;

    protected Bitmap arrowBitmap;
    protected int handleWidth;

    /**
     * Mask drawn over the source with DST_IN in onDraw.
     */
    protected Bitmap overlayBitmap;

    /**
     * Selection in view pixels; bounds is the inset frame it is clamped to, and minSize is the
     * smallest width and height that an edge drag allows.
     */
    protected Rect selectedArea;
    protected Rect bounds;
    protected Point minSize;

    /**
     * True from a down event that hit a handle or the inside of the selection until the matching
     * up or cancel; touchPoint holds the last processed position.
     */
    protected boolean dragging;
    protected Point touchPoint = new Point();
    protected SelectMode selectedMode = SelectMode.NONE;

    protected PointF lineStart = new PointF();
    protected PointF lineEnd = new PointF();

    protected Matrix arrowMatrix = new Matrix();
    protected RectF arrowSourceRect = new RectF();
    protected RectF arrowDestRect = new RectF();

    protected Paint arrowPaint = new Paint();

    /**
     * Reused by drawArrows on every draw instead of allocating a new list.
     */
    protected List<SelectMode> drawOrder = new ArrayList<SelectMode>();

    public CreateTattooView(Context context) {
        super(context);

        initPaints(context);
    }

    public CreateTattooView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    public CreateTattooView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints(context);
    }

    protected void initPaints(Context context) {
        if (!initialized) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the pixels already drawn only where the overlay is opaque, scaling them
            // by its alpha.
            layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);

            // 4 dp converted to pixels for the selection lines.
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            strokePaint.setStrokeWidth(strokeWidth);

            arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.create_tattoo_arrow);
            // Source rectangle for fitting the arrow bitmap into each handle's destination
            // rectangle.
            arrowSourceRect.set(0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight());

            initialized = true;
        }
    }

    public boolean hasValidSelection() {
        return isValidArea(getSelectedOrgArea());
    }

    /**
     * Expects normalized coordinates: the rect must overlap the unit square and have positive
     * width and height, so a rect of zero size, as returned when there is no bitmap, fails.
     */
    protected boolean isValidArea(RectF rect) {
        RectF screen = new RectF(0, 0, 1, 1);

        return RectF.intersects(rect, screen) && (rect.width() > 0 && rect.height() > 0);
    }

    /**
     * Set image to display and current processing mask.
     * @param image Image to display.
     * @param overlay Current processing mask.
     */
    public void setImages(Bitmap image, Bitmap overlay) {
        this.overlayBitmap = overlay;

        setBaseBitmap(image, false, true);
    }

    @Override
    protected RectF createViewRect(int viewWidth, int viewHeight, Bitmap bitmap) {
        // Places the image inside the same inset frame as bounds, using the view's current size: a
        // 1000 x 800 view gives (50, 40, 950, 760).
        return new RectF(
                (int)((MARGIN_RATIO.x / 2.0f) * getWidth()),
                (int)((MARGIN_RATIO.y / 2.0f) * getHeight()),
                (int)((1.0f - (MARGIN_RATIO.x / 2.0f)) * getWidth()),
                (int)((1.0f - (MARGIN_RATIO.y / 2.0f)) * getHeight())
        );
    }

    public RectF getSelectedOrgArea() {
        Matrix inverted = new Matrix();
        // Inverting the base matrix maps view pixels back to bitmap pixels.
        getBaseCurrentMatrix().invert(inverted);

        RectF area = new RectF(selectedArea);
        inverted.mapRect(area);

        RectF result = new RectF();
        Bitmap bitmap = getBaseBitmap();
        if (bitmap != null) {
            // Clamps to the bitmap and divides by its size: for a 400-pixel-wide bitmap, a mapped
            // left of -20 becomes 0 and a right of 500 becomes 399 / 400 = 0.9975. Without a
            // bitmap all four values stay 0.
            result.left = Math.max(0, area.left) / bitmap.getWidth();
            result.top = Math.max(0, area.top) / bitmap.getHeight();
            result.right = Math.min(bitmap.getWidth() - 1, area.right) / bitmap.getWidth();
            result.bottom = Math.min(bitmap.getHeight() - 1, area.bottom) / bitmap.getHeight();
        }

        return result;
    }

    public RectF getSelectedOrgAreaIfValid() {
        RectF rect = getSelectedOrgArea();

        // We are comparing in values in range [0, 1]
        if (rect == null || !isValidArea(rect)) {
            return null;
        }

        return rect;
    }

    /**
     * Detects which part of selection was touched.
     * @param x Position on X axis.
     * @param y Position on Y axis.
     * @return Which part of selection was touched depending on lines.
     */
    private SelectMode hitTestMode(int x, int y) {
        // An edge counts as touched within the smaller of 30% of the selection size and 15% of the
        // frame: a 400-pixel selection in a 900-pixel frame gives min(120, 135) = 120.
        float horizontalThreshold = Math.min(selectedArea.width() * 0.3f, bounds.width() * 0.15f);
        float verticalThreshold = Math.min(selectedArea.height() * 0.3f, bounds.height() * 0.15f);

        float nearest = Float.MAX_VALUE;
        SelectMode mode = SelectMode.NONE;

        // Side edges are tested only when the touch is level with the selection. Left is preferred
        // over right, and a top or bottom edge replaces the result only if it is strictly closer.
        if (Math.abs(y - selectedArea.centerY()) <= selectedArea.height() / 2) {
            float xDist = (float)Math.abs(x - selectedArea.left);
            if (xDist <= horizontalThreshold && xDist < nearest) {
                nearest = xDist;
                mode = SelectMode.LEFT;
            } else {
                xDist = (float)Math.abs(x - selectedArea.right);
                if (xDist <= horizontalThreshold && xDist < nearest) {
                    nearest = xDist;
                    mode = SelectMode.RIGHT;
                }
            }
        }

        if (Math.abs(x - selectedArea.centerX()) <= selectedArea.width() / 2) {
            float yDist = (float)Math.abs(y - selectedArea.top);
            if (yDist <= verticalThreshold && yDist < nearest) {
                nearest = yDist;
                mode = SelectMode.TOP;
            } else {
                yDist = (float)Math.abs(y - selectedArea.bottom);
                if (yDist <= verticalThreshold && yDist < nearest) {
                    mode = SelectMode.BOTTOM;
                }
            }
        }

        // A touch inside the selection but near no edge moves the whole rectangle.
        if (mode == SelectMode.NONE && selectedArea.contains(x, y)) {
            mode = SelectMode.MOVE;
        }

        return mode;
    }

    /**
     * Drags selection.
     * @param x Position of current point on X axis.
     * @param y Position of current point on Y axis.
     * @param delta Previously recorded touch point.
     */
    private void dragSelection(int x, int y, Point delta) {
        // dx and dy are the negated finger movement, so subtracting them adds the movement: moving
        // from x 100 to 110 gives dx -10 and shifts the left edge 10 pixels right.
        int dx = delta.x - x;
        int dy = delta.y - y;

        switch (selectedMode) {
            case NONE:
                break;

            case LEFT:
                // Each edge stays inside bounds and at least minSize from the opposite edge; the
                // minSize limit is applied last, so it wins when the two conflict.
                selectedArea.left = Math.min(selectedArea.right - minSize.x, Math.max(bounds.left, selectedArea.left - dx));
                break;

            case TOP:
                selectedArea.top = Math.min(selectedArea.bottom - minSize.y, Math.max(bounds.top, selectedArea.top - dy));
                break;

            case RIGHT:
                selectedArea.right = Math.max(selectedArea.left + minSize.x, Math.min(bounds.right, selectedArea.right - dx));
                break;

            case BOTTOM:
                selectedArea.bottom = Math.max(selectedArea.top + minSize.y, Math.min(bounds.bottom, selectedArea.bottom - dy));
                break;

            case MOVE:
                // The movement is clamped so no side leaves bounds: with left 60, right 500,
                // bounds 50 to 950 and a 30-pixel move to the left, dx becomes -10.
                dx = Math.min(bounds.right - selectedArea.right, Math.max(bounds.left - selectedArea.left, -dx));
                dy = Math.min(bounds.bottom - selectedArea.bottom, Math.max(bounds.top - selectedArea.top, -dy));
                selectedArea.offset(dx, dy);
                break;
        }
    }

    /**
     * Draw arrow-line for one side.
     * @param canvas Current canvas to draw on.
     * @param area Selected view rectangle.
     * @param mode Arrow mode and position.
     */
    private void drawArrow(Canvas canvas, Rect area, SelectMode mode) {

        // Arrows are sized to the full margin fraction, so an arrow centred on an edge that lies
        // on bounds reaches exactly to the view edge.
        float arrowWidth = MARGIN_RATIO.x * (float)getWidth();
        float arrowHeight = MARGIN_RATIO.y * (float)getHeight();

        boolean draw = true;
        // TOP and BOTTOM keep reverse true and draw the arrow rotated 90 degrees; LEFT and RIGHT
        // draw it unrotated.
        boolean reverse = true;

        switch (mode) {
            case NONE:
            case MOVE:
                draw = false;
                break;

            case LEFT:
                reverse = false;

                // Lines extend half a stroke past the corners so that adjacent edges meet without
                // a gap.
                lineStart.set(area.left, area.top - (strokeWidth / 2.0f));
                lineEnd.set(area.left, area.bottom + (strokeWidth / 2.0f));
                arrowDestRect.set(area.left - (arrowWidth / 2.0f), area.centerY() - (arrowHeight / 2.0f), area.left + (arrowWidth / 2.0f), area.centerY() + (arrowHeight / 2.0f));
                break;

            case RIGHT:
                reverse = false;

                lineStart.set(area.right, area.top - (strokeWidth / 2.0f));
                lineEnd.set(area.right, area.bottom + (strokeWidth / 2.0f));
                arrowDestRect.set(area.right - (arrowWidth / 2.0f), area.centerY() - (arrowHeight / 2.0f), area.right + (arrowWidth / 2.0f), area.centerY() + (arrowHeight / 2.0f));
                break;

            case TOP:
                lineStart.set(area.left - (strokeWidth / 2.0f), area.top);
                lineEnd.set(area.right + (strokeWidth / 2.0f), area.top);
                arrowDestRect.set(area.centerX() - (arrowWidth / 2.0f), area.top - (arrowHeight / 2.0f), area.centerX() + (arrowWidth / 2.0f), area.top + (arrowHeight / 2.0f));
                break;

            case BOTTOM:
                lineStart.set(area.left - (strokeWidth / 2.0f), area.bottom);
                lineEnd.set(area.right + (strokeWidth / 2.0f), area.bottom);
                arrowDestRect.set(area.centerX() - (arrowWidth / 2.0f), area.bottom - (arrowHeight / 2.0f), area.centerX() + (arrowWidth / 2.0f), area.bottom + (arrowHeight / 2.0f));
                break;
        }

        if (draw) {
            // Only the active handle, or all four while the selection is being moved, is magenta;
            // the rest are red.
            strokePaint.setColor(selectedMode == SelectMode.MOVE || selectedMode == mode ? COLOR_VALID : COLOR_INVALID);
            canvas.drawLine(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, strokePaint);

            arrowMatrix.setRectToRect(arrowSourceRect, arrowDestRect, Matrix.ScaleToFit.CENTER);
            if (reverse) {
                // The rotation is applied in bitmap space, around the bitmap centre, before the
                // rect-to-rect fit.
                arrowMatrix.preRotate(90, arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
            }

            arrowPaint.setColorFilter((selectedMode == SelectMode.MOVE || selectedMode == mode ? validFilter : invalidFilter));
            canvas.drawBitmap(arrowBitmap, arrowMatrix, arrowPaint);
        }
    }

    /**
     * Draw all arrow-lines with selected one in the end.
     * @param canvas Current canvas to draw on
     */
    protected void drawArrows(Canvas canvas) {
        // Inactive handles are inserted at the front and the active one is appended, so it is
        // drawn on top: with TOP active the order is BOTTOM, RIGHT, LEFT, TOP.
        drawOrder.clear();
        for (SelectMode mode : handles) {
            if (mode == selectedMode) {
                drawOrder.add(mode);
            } else {
                drawOrder.add(0, mode);
            }
        }

        for (SelectMode mode : drawOrder) {
            drawArrow(canvas, selectedArea, mode);
        }
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        if (bounds != null) {
            // Clipping limits the image and mask to the frame; the restore below lets the arrows
            // overhang it into the margin.
            canvas.clipRect(bounds);
        }

        // draw source bitmap
        super.onDraw(canvas);

        // draw overlay with mask
        if (overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, getBaseCurrentMatrix(), layerPaint);
        }
        canvas.restore();

        // draw selection
        if (getBaseBitmap() != null && selectedArea != null) {
            drawArrows(canvas);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = (Bundle)super.onSaveInstanceState();
        // Relies on the base class state being a Bundle.
        bundle.putParcelable(KEY_SCREEN_SELECTED_AREA, selectedArea);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        Bundle bundle = (Bundle)parcelable;

        // Read before delegating to the base class; resetBaseMatrix keeps a non-null selectedArea,
        // so the restored selection is not replaced by the default.
        selectedArea = (Rect)bundle.getParcelable(KEY_SCREEN_SELECTED_AREA);

        super.onRestoreInstanceState(parcelable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, touches go straight to the base view.
        if (getBaseBitmap() == null) {
            return super.onTouchEvent(event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The mode is chosen once per gesture; only touches on a handle or inside the
                // selection start a drag.
                selectedMode = hitTestMode(x, y);
                touchPoint.set(x, y);
                dragging = selectedMode != SelectMode.NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragSelection((int) event.getX(), (int) event.getY(), touchPoint);
                    // Updating the reference point makes each move apply only the distance since
                    // the previous event.
                    touchPoint.set(x, y);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                selectedMode = SelectMode.NONE;
                dragging = false;
                break;
        }

        // While dragging, the event is consumed here and not passed to the base class.
        if (dragging) {
            invalidate();
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void resetBaseMatrix() {
        super.resetBaseMatrix();

        // Skipped before layout, when the view has no size yet.
        if (getWidth() > 0 && getHeight() > 0) {
            if (selectedArea == null) {
                // The default selection covers the middle 40% of the view, for example 300 to 700
                // on a 1000-pixel width; an existing or restored selection is kept.
                selectedArea = new Rect((int)(getWidth() * 0.3f), (int)(getHeight() * 0.3f), (int)(getWidth() * 0.7f), (int)(getHeight() * 0.7f));
            }

            bounds = new Rect(
                    (int)((MARGIN_RATIO.x / 2.0f) * getWidth()),
                    (int)((MARGIN_RATIO.y / 2.0f) * getHeight()),
                    (int)((1.0f - (MARGIN_RATIO.x / 2.0f)) * getWidth()),
                    (int)((1.0f - (MARGIN_RATIO.y / 2.0f)) * getHeight())
            );

            // An edge drag cannot shrink the selection below a quarter of the frame: 225 pixels
            // for a 900-pixel frame.
            minSize = new Point((int)(bounds.width() * 0.25f), (int)(bounds.height() * 0.25f));
        }

        invalidate();
    }
}
