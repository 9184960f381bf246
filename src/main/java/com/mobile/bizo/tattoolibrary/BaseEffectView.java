/*
 * Shows one bitmap that the user can pan, pinch-zoom and double-tap-zoom, optionally clipped to a
 * crop rectangle, and lets each gesture be undone. Touch events change currentMatrix, and onDraw
 * draws the bitmap through it. baseMatrix is the fit-to-view matrix worked out once the view has a
 * size, and its scale sets the zoom limits. Each touch-down pushes the pre-gesture matrix onto
 * undoStack. onSaveInstanceState stores the matrices, limits and undo list, and
 * onRestoreInstanceState keeps them in savedState until setBaseBitmap is called with fromSave set
 * and a bitmap, which applies them. A lock shared by onDraw and setBaseBitmap keeps a bitmap from
 * being drawn while it is swapped or recycled.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.LinkedList;

public class BaseEffectView extends ImageView {

    /**
     * Trimming happens before each push, so the stack can reach MAX_UNDO_SIZE + 1 entries.
     */
    public static final int MAX_UNDO_SIZE = 50;

    /**
     * NONE ignores moves, DRAG translates from dragStart, and ZOOM scales around midPoint. Only
     * two-finger touches more than 10 px apart enter ZOOM.
     */
    protected enum MoveMode {
        NONE,
        DRAG,
        ZOOM
    }

    public static class BaseActionListener {

        public void onTouchDown() {
        }
    }

    protected static final String SUPER_STATE_KEY = "baseEffectSuperState";

    protected static final String STATE_KEY = "baseEffectState";

    /**
     * Serializable snapshot of the zoom limits, both matrices as nine-value arrays, and the undo
     * stack encoded as text.
     */
    public static class BaseEffectSave implements Serializable {

        private static final long serialVersionUID = 1L;

        private float orgScale;

        private float minScale;

        private float maxScale;

        private float[] baseMatrixValues;

        private float[] matrixValues;

        private String basePositionUndoListStr;

        /**
         * Matrices are stored only when a fit matrix existed, so a restore is skipped if the state
         * was saved before layout.
         */
        private boolean hasBaseMatrix() {
            return baseMatrixValues != null;
        }
    }

    /**
     * Held by onDraw and setBaseBitmap, so the bitmap and matrices are never read mid-change.
     */
    private final Object lock = new Object();

    /**
     * Restored state waits here until setBaseBitmap(..., true) is called with a bitmap, and it is
     * cleared once applied.
     */
    private BaseEffectSave savedState;

    protected Bitmap baseBitmap;

    protected Matrix baseMatrix;

    private float minScale;

    private float maxScale;

    private float orgZoom = 1;

    private MoveMode moveMode = MoveMode.NONE;

    private PointF dragStart = new PointF();

    private PointF midPoint = new PointF();

    private float pinchStartDistance = 1.0f;

    /**
     * Matrix actually used to draw; baseMatrix stays as the untouched fit.
     */
    private Matrix currentMatrix = new Matrix();

    /**
     * Copy of currentMatrix at gesture start. Each move re-applies the total delta to it, so
     * rounding does not build up.
     */
    private Matrix savedMatrix = new Matrix();

    protected Paint paint = new Paint();

    protected Path clipPath = new Path();

    protected LinkedList<Matrix> undoStack = new LinkedList<Matrix>();
    
    protected BaseActionListener actionListener;
    
    protected CropType cropType;

    protected boolean touchEnabled = true;

    protected boolean saveStateEnabled = false;

    /**
     * Scratch arrays reused on every call to avoid allocating during touch handling and drawing.
     */
    private float[] matrixBuffer = new float[9];

    private float[] cornerPoints = new float[4];

    private float[] centerPoint = new float[2];

    private float doubleTapScaleFactor = 1.5f;

    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Pans halfway toward the view centre and scales by doubleTapScaleFactor (1.5 by
            // default).
            doubleTapZoom(doubleTapScaleFactor, e.getX(), e.getY());
            return true;
        }
    });

    public BaseEffectView(Context context) {
        super(context);
    }

    public BaseEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseEffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns a translation that moves (x, y) toward the view centre, capped at a quarter of the
     * view diagonal. For a 1000x800 view the cap is about 320.2; a point at (100, 400) is 400 from
     * the centre, giving multiplier 0.8 and offset (320.2, 0). Points within 0.1 px of the centre
     * get a zero offset.
     */
    protected PointF getCenteringOffset(float x, float y) {
        final PointF centerOffset = new PointF(0.0f, 0.0f);
        final float distance = distance(x, y, getWidth() / 2, getHeight() / 2);

        if (distance < 0.1f) {
            return centerOffset;
        }

        final float maxTranslation = getMaxPartialPhotoCenteringTranslateDistance();

        final float multiplier = Math.min(1.0f, maxTranslation / distance);

        centerOffset.x = ((getWidth() / 2) - x) * multiplier;
        centerOffset.y = ((getHeight() / 2) - y) * multiplier;

        return centerOffset;
    }

    protected void onGestureEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    protected float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    protected RectF createViewRect(int width, int height, Bitmap bitmap) {
        return new RectF(0, 0, width, height);
    }

    /**
     * Returns null until the view and bitmap both have non-zero size. Otherwise it scales the
     * bitmap uniformly to fit the rect from createViewRect and centres it, which subclasses can
     * narrow by overriding createViewRect.
     */
    protected Matrix createFitMatrix(Bitmap bitmap) {
        int screenW = getWidth();
        int screenH = getHeight();
        if (screenW == 0 || screenH == 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        } else {
            Matrix retVal = new Matrix();

            final RectF left = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF right = createViewRect(screenW, screenH, bitmap);

            retVal.setRectToRect(left, right, Matrix.ScaleToFit.CENTER);
            return retVal;
        }
    }

    public Bitmap getBaseBitmap() {
        return baseBitmap;
    }

    public Matrix getBaseCurrentMatrix() {
        return currentMatrix;
    }

    public Matrix getBaseMatrix() {
        return baseMatrix;
    }

    /**
     * Takes the larger of |scaleX| and |skewX|, so a matrix rotated by 90°, whose scale sits in
     * the skew slot, still reports its zoom.
     */
    public float getCurrentZoom() {
        if (currentMatrix != null) {
            currentMatrix.getValues(matrixBuffer);
            return Math.max(Math.abs(matrixBuffer[Matrix.MSCALE_X]), Math.abs(matrixBuffer[Matrix.MSKEW_X]));
        }

        return 1.0f;
    }

    public float getDoubleTapScaleFactor() {
        return doubleTapScaleFactor;
    }

    protected float getMaxPartialPhotoCenteringTranslateDistance() {
        return distance(getWidth(), getHeight(), 0, 0) * 0.25f;
    }

    /**
     * Reports at most 2, even though zoomMatrix lets scale reach maxScale.
     */
    public float getMaxZoom() {
        return Math.min(maxScale, 2);
    }

    public float getMinZoom() {
        return minScale;
    }

    public float getOrgZoom() {
        return orgZoom;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public boolean isSaveStateEnabled() {
        return saveStateEnabled;
    }

    /**
     * Writes the nine values comma-separated. Float text is locale-independent, so stringToMatrix
     * can parse it back.
     */
    protected String matrixToString(Matrix matrix) {
        if (matrix == null) {
            return null;
        }
        final float[] values = new float[9];
        matrix.getValues(values);

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            builder.append(values[i]);
            builder.append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    protected void calculateMidPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    protected Matrix stringToMatrix(String str) {
        Matrix matrix = null;
        if (str != null) {
            final String[] values = str.split(",");
            final float[] valuesFloat = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                valuesFloat[i] = Float.parseFloat(values[i]);
            }

            matrix = new Matrix();
            matrix.setValues(valuesFloat);
        }
        return matrix;
    }

    /**
     * Inverse of undoStackToString, with matrices separated by ";". The length check matters
     * because splitting "" yields one empty piece, which Float.parseFloat would reject.
     */
    protected LinkedList<Matrix> stringToUndoStack(String str) {
        final LinkedList<Matrix> undo = new LinkedList<Matrix>();
        final String[] matricesStr = str.split(";");
        if (str.length() > 0) {
            for (String mstr : matricesStr) {
                final Matrix undoMatrix = stringToMatrix(mstr);
                undo.add(undoMatrix);
            }
        }
        return undo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The crop rect is in bitmap coordinates and is transformed by currentMatrix, so the clip
        // follows pans and zooms. save/restore stops the clip from reaching later drawing.
        synchronized (lock) {
            if (baseBitmap != null && baseMatrix != null) {
                canvas.save();

                if (cropType != null) {
                    clipPath.reset();

                    Rect r = cropType.getCropRect(baseBitmap.getWidth(), baseBitmap.getHeight());
                    clipPath.addRect(r.left, r.top, r.right, r.bottom, Path.Direction.CW);
                    clipPath.transform(currentMatrix);

                    canvas.clipPath(clipPath, Region.Op.INTERSECT);
                }
                
                canvas.drawBitmap(baseBitmap, currentMatrix, paint);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Has effect only while baseMatrix is null, so the fit is computed at the first layout
        // with a real size and later layouts keep the user's position.
        resetBaseMatrix();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final Bundle bundle = (Bundle) state;
        savedState = (BaseEffectSave) bundle.getSerializable(STATE_KEY);
        super.onRestoreInstanceState(bundle.getParcelable(SUPER_STATE_KEY));
        // Applies the saved matrices only if a bitmap is already set; otherwise savedState waits
        // for a later setBaseBitmap call.
        setBaseBitmap(baseBitmap, false, true);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final Bundle bundle = new Bundle();

        bundle.putParcelable(SUPER_STATE_KEY, superState);
        final BaseEffectSave bstate = new BaseEffectSave();
        bstate.orgScale = this.orgZoom;
        bstate.minScale = this.minScale;
        bstate.maxScale = this.maxScale;
        if (baseMatrix != null) {
            bstate.baseMatrixValues = new float[9];
            this.baseMatrix.getValues(bstate.baseMatrixValues);

            bstate.matrixValues = new float[9];
            this.currentMatrix.getValues(bstate.matrixValues);
        }
        bstate.basePositionUndoListStr = undoStackToString();
        bundle.putSerializable(STATE_KEY, bstate);

        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (baseBitmap != null && touchEnabled) {
            // One undo entry per gesture, holding the matrix from before the gesture; it is taken
            // before the gesture detector, whose double tap zooms on this touch-down.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                pushUndoState();
            }
            onGestureEvent(event);
            // DRAG and ZOOM both rebuild currentMatrix from savedMatrix on each move, then clamp
            // it. Any pointer-up stops movement until the next touch-down.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    savedMatrix.set(currentMatrix);
                    dragStart.set(event.getX(), event.getY());
                    moveMode = MoveMode.DRAG;
                    // Any new gesture clears saveStateEnabled, as undo does.
                    saveStateEnabled = false;
                    if (actionListener != null) {
                        actionListener.onTouchDown();
                    }
                } break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    pinchStartDistance = getPinchDistance(event);
                    // Fingers within 10 px keep DRAG mode, avoiding a near-zero divisor for the
                    // pinch ratio.
                    if (pinchStartDistance > 10f) {
                        savedMatrix.set(currentMatrix);
                        calculateMidPoint(midPoint, event);
                        moveMode = MoveMode.ZOOM;
                    }
                } break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    moveMode = MoveMode.NONE;
                } break;
                case MotionEvent.ACTION_MOVE: {
                    if (moveMode == MoveMode.DRAG) {
                        currentMatrix.set(savedMatrix);
                        currentMatrix.postTranslate(event.getX() - dragStart.x, event.getY() - dragStart.y);
                    } else if (moveMode == MoveMode.ZOOM) {
                        float newDist = getPinchDistance(event);
                        if (newDist > 10f) {
                            currentMatrix.set(savedMatrix);
                            // Ratio to the starting spread: fingers that start 200 px apart and
                            // move to 300 px give scale 1.5, before the min/max clamp.
                            float scale = newDist / pinchStartDistance;
                            zoomMatrix(currentMatrix, scale, midPoint.x, midPoint.y);
                        }
                    }

                    clampTranslation(currentMatrix);
                } break;
            }
            invalidate();
            return true;

        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Keeps the mapped bitmap covering the view centre. Its left edge may not pass the horizontal
     * midpoint going right, and its right edge may not pass it going left; the same holds
     * vertically. Example: in a 1000 px wide view, a mapped left edge at 700 is moved by -200.
     */
    private void clampTranslation(Matrix matrix) {
        if (baseBitmap != null) {
            cornerPoints[0] = 0;
            cornerPoints[1] = 0;
            cornerPoints[2] = baseBitmap.getWidth() - 1;
            cornerPoints[3] = baseBitmap.getHeight() - 1;

            matrix.mapPoints(cornerPoints);

            if (cornerPoints[0] > getWidth() * 2 / 4) {
                matrix.postTranslate(getWidth() * 2 / 4 - cornerPoints[0], 0);
            } else if (cornerPoints[2] < getWidth() / 2) {
                matrix.postTranslate(getWidth() / 2 - cornerPoints[2], 0);
            }

            if (cornerPoints[1] > getHeight() * 2 / 4) {
                matrix.postTranslate(0, getHeight() * 2 / 4 - cornerPoints[1]);
            } else if (cornerPoints[3] < getHeight() / 2) {
                matrix.postTranslate(0, getHeight() / 2 - cornerPoints[3]);
            }
        }
    }

    private void pushUndoState() {
        while (undoStack.size() > MAX_UNDO_SIZE) {
            undoStack.removeFirst();
        }

        undoStack.add(new Matrix(currentMatrix));
    }

    protected void resetBaseMatrix() {
        // A null fit (view not yet measured) leaves baseMatrix null, so the next layout tries
        // again.
        if (baseMatrix == null && baseBitmap != null) {
            baseMatrix = createFitMatrix(baseBitmap);
            currentMatrix.set(baseMatrix);
            if (baseMatrix != null) {
                baseMatrix.getValues(matrixBuffer);
                updateScaleLimits(matrixBuffer[Matrix.MSCALE_X]);
                invalidate();
            }
        }
    }

    /**
     * Recycles the old bitmap only when asked and when it differs from the new one, and sets the
     * field to null before recycle so nothing draws it meanwhile. postInvalidate lets this run off
     * the UI thread.
     */
    public void setBaseBitmap(Bitmap bitmap, boolean recycleOldBitmap, boolean fromSave) {
        synchronized (lock) {
            if (baseBitmap != null && baseBitmap != bitmap && recycleOldBitmap) {
                final Bitmap toRecycle = baseBitmap;
                baseBitmap = null;
                toRecycle.recycle();
            }
            baseBitmap = bitmap;
            if (fromSave && baseBitmap != null && savedState != null && savedState.hasBaseMatrix()) {
                orgZoom = savedState.orgScale;
                minScale = savedState.minScale;
                maxScale = savedState.maxScale;

                baseMatrix = new Matrix();
                baseMatrix.setValues(savedState.baseMatrixValues);

                currentMatrix.setValues(savedState.matrixValues);
                undoStack = stringToUndoStack(savedState.basePositionUndoListStr);
                savedState = null;
            } else {
                // Clearing baseMatrix forces resetBaseMatrix to refit the new bitmap and reset
                // currentMatrix and the zoom limits.
                baseMatrix = null;
                resetBaseMatrix();
            }
        }
        postInvalidate();
    }

    protected float getPinchDistance(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            final float x = event.getX(0) - event.getX(1);
            final float y = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(x * x + y * y);
        } else {
            return 0;
        }
    }

    /**
     * Translates first, then zooms around the view centre, so the pan offset is scaled as well.
     * Clamping runs last.
     */
    protected boolean panAndZoom(float offX, float offY, float scaleMul) {
        if (currentMatrix != null) {
            currentMatrix.postTranslate(offX, offY);
            zoomMatrix(currentMatrix, scaleMul, getWidth() / 2, getHeight() / 2);
            clampTranslation(currentMatrix);
            invalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Limits follow the fit scale: fit 0.5 gives min 0.05 and max 5; fit 4 gives min 0.4 and max
     * 8.
     */
    private void updateScaleLimits(float scale) {
        orgZoom = scale;
        minScale = scale / 10;
        maxScale = Math.max(scale * 2, 5);
    }

    /**
     * Caps the resulting zoom to [minScale, maxScale] by reducing the factor. At zoom 1 with max
     * 5, a request of 6 becomes 5.
     */
    private void zoomMatrix(Matrix matrix, float scaleMul, float midX, float midY) {
        matrix.getValues(matrixBuffer);

        final float currentScale = Math.max(Math.abs(matrixBuffer[Matrix.MSCALE_X]), Math.abs(matrixBuffer[Matrix.MSKEW_X]));
        final float newScale = currentScale * scaleMul;

        float scale = scaleMul;

        if (newScale < minScale) {
            scale = minScale / currentScale;
        } else if (newScale > maxScale) {
            scale = maxScale / currentScale;
        }
        matrix.postScale(scale, scale, midX, midY);
    }

    public void setBaseActionListener(BaseActionListener actionListener) {
        this.actionListener = actionListener;
    }
    
    public void setBaseTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setCropType(CropType cropType) {
        this.cropType = cropType;
        invalidate();
    }

    public void setDoubleTapScaleFactor(float doubleTapScaleFactor) {
        this.doubleTapScaleFactor = doubleTapScaleFactor;
    }

    public void setSaveState(boolean saveStateEnabled) {
        this.saveStateEnabled = saveStateEnabled;
    }

    /**
     * Restores the matrix from before the latest gesture; the stack is LIFO through removeLast.
     */
    public void undo() {
        if (canUndo()) {
            final Matrix toRestore = undoStack.removeLast();
            currentMatrix.set(toRestore);
            invalidate();
            saveStateEnabled = false;
        }
    }

    protected String undoStackToString() {
        final StringBuilder matrixStrBuilder = new StringBuilder();
        for (Matrix m : undoStack) {
            matrixStrBuilder.append(matrixToString(m));
            matrixStrBuilder.append(";");
        }

        if (matrixStrBuilder.length() > 0) {
            matrixStrBuilder.deleteCharAt(matrixStrBuilder.length() - 1);
        }
        return matrixStrBuilder.toString();
    }

    /**
     * Moves half the distance from the tap to the centre: in a 1000 px wide view, a tap at x = 900
     * pans by -200.
     */
    protected boolean doubleTapZoom(float scaleMul, float x, float y) {
        final float dx = (getWidth() / 2 - x) / 2;
        final float dy = (getHeight() / 2 - y) / 2;
        return panAndZoom(dx, dy, scaleMul);
    }

    /**
     * Finds where the bitmap centre currently falls in the view and pulls it partly toward the
     * view centre while zooming. With no bitmap, it zooms around the centre without panning.
     */
    public void zoomToCenter(float scaleMul) {
        PointF centerOffset = new PointF(0, 0);
        if (getBaseCurrentMatrix() != null && getBaseBitmap() != null) {
            centerPoint[0] = getBaseBitmap().getWidth() / 2.0f;
            centerPoint[1] = getBaseBitmap().getHeight() / 2.0f;
            getBaseCurrentMatrix().mapPoints(centerPoint);
            centerOffset = getCenteringOffset(centerPoint[0], centerPoint[1]);
        }

        panAndZoom(centerOffset.x, centerOffset.y, scaleMul);
    }
}
