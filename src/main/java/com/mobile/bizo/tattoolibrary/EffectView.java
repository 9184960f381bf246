/*
 * Shows a base image with a stack of tattoo layers (EffectEditorModel) drawn over it, and lets the
 * user edit the active layer with touch: drag, pinch-zoom and twist-rotate in MOVE mode, or rub
 * out circles in ERASE mode. The active layer's bitmap and transform are mirrored in activeBitmap
 * and tattooMatrix, which map the layer bitmap into the space that baseMatrix maps the base bitmap
 * into. viewToImageMatrix maps view pixels into that same space and must be refreshed with
 * updateViewToImageMatrix before a touch point is converted. Touches go from onTouchEvent to
 * handleMoveTouch or handleEraseTouch, on-screen drawing goes from onDraw through drawTattoo, and
 * export goes from renderBitmap through drawTattoos to drawTextLabel. setImageBitmap clears
 * tattooMatrix and fits a new one, so callers that keep a layer's own transform read it before
 * that call and put it back after.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;

import com.mobile.bizo.tattoolibrary.EffectFragment.Mode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EffectView extends BaseEffectView {
    /**
     * Bitmap of the active layer, or null when no layer is active; its width and height give the
     * pivot for flip, scale, rotate and programmatic zoom.
     */
    protected Bitmap activeBitmap;
    /**
     * Transform of the active layer, from layer bitmap pixels into the base matrix's space; null
     * until initMatrix fits one or a layer hands over its own.
     */
    protected Matrix tattooMatrix;
    /**
     * Horizontal scale of the freshly fitted matrix; getOrgZoom and setMinScaleMult derive their
     * values from it.
     */
    protected float orgScale = 1.0f;
    protected float minScaleMult = DEFAULT_MIN_SCALE_MULT;
    /**
     * Zoom bounds for the active layer, recomputed by updateScaleLimits and enforced by
     * zoomMatrix.
     */
    protected float minZoom;
    protected float maxZoom;
    public static final float DEFAULT_MIN_SCALE_MULT = 0.025f;
    private static final float DEFAULT_SCALE_MULT = 0.85f;
    /**
     * Copy of tattooMatrix taken when a drag or pinch starts; each move event resets tattooMatrix
     * to it and applies the total change since then, so small per-event errors do not pile up.
     */
    protected Matrix gestureStartMatrix = new Matrix();
    protected Matrix invertMatrix = new Matrix();
    private Matrix overlayMatrix = new Matrix();
    /**
     * Maps view pixels into the base matrix's space; filled by updateViewToImageMatrix and
     * temporarily overwritten with another mapping by zoomAroundImageCenter.
     */
    private Matrix viewToImageMatrix = new Matrix();
    private Matrix imageToViewMatrix = new Matrix();
    /**
     * NONE, DRAG or ZOOM; chooses what an ACTION_MOVE does to tattooMatrix in handleMoveTouch.
     */
    private MoveMode tattooMoveMode = MoveMode.NONE;
    private PointF dragStartPoint = new PointF();
    private PointF zoomCenter = new PointF();
    /**
     * Finger spacing in view pixels when the pinch began; the current spacing divided by it is the
     * zoom factor.
     */
    private float zoomStartDistance = 1.0f;
    private PointF zoomStartPoint = new PointF();
    private PointF rotateStartVector = new PointF();
    private PointF prevTouchVector = new PointF(), touchVector = new PointF();
    private PointF prevTouchPoint0 = new PointF(), prevTouchPoint1 = new PointF();
    private PointF touchPoint0 = new PointF(), touchPoint1 = new PointF();
    private Rect deleteTattooRect = new Rect();
    /**
     * Scratch array shared by zoomMatrix, initMatrix, getCurrentZoom, setCurrentZoom and
     * onSaveInstanceState; its contents are only valid right after the getValues call that fills
     * it.
     */
    private float[] matrixValues = new float[9];
    private float[] imageCenterPts = new float[2];
    private float[] touchPts = new float[2];
    private float[] viewMatrixValues = new float[9];
    private float[] zoomPivot = new float[2];
    private float[] rotatePivot = new float[2];
    private float[] scalePivot = new float[2];
    private float[] flipPivot = new float[2];
    private float[] hitTestPoints = new float[2];
    private float[] deleteCenterPts = new float[2];
    private Paint tattooPaint = new Paint();
    private Paint outlinePaint = new Paint();
    private Path outlinePath = new Path();
    private Path imageClipPath = new Path();
    private ColorMatrix tintMatrix = new ColorMatrix();
    private ColorMatrix brightnessMatrix = new ColorMatrix();
    private ColorMatrix contrastMatrix = new ColorMatrix();
    private ColorMatrix filterColorMatrix = new ColorMatrix();
    private ColorFilter filterColorFilter;
    private ColorMatrix resultColorMatrix = new ColorMatrix();
    private Mode editMode = Mode.MOVE;
    private boolean showEraserPreview;
    /**
     * tattooPath is scratch for the clip path in drawTattooWithOp; the erase centre is kept in
     * view pixels so the eraser preview can follow the finger.
     */
    private Path tattooPath = new Path();  private float eraseCenterX, eraseCenterY;
    /**
     * Eraser radius in view pixels; eraseAt converts it into layer space with mapRadius, so the
     * erased area on the layer shrinks as the view zooms in.
     */
    private float eraseRadius = 75.0f;
    private Paint eraserPaint = new Paint();
    private Bitmap deleteIconBitmap, deleteIconPressedBitmap;
    private TouchActionListener touchActionListener;
    /**
     * Layers in draw order: later entries are drawn over earlier ones, and activeTattooIndex
     * indexes into this list.
     */
    private LinkedList<EffectEditorModel> tattoos = new LinkedList<EffectEditorModel>();
    /**
     * touchDown is true between the down and up of an editing gesture; drawEraserPreview uses it
     * to follow the finger while erasing.
     */
    private boolean tattooTouchEnabled = true, touchDown = false;
    private FirstMoveCallback firstMoveCallback;
    /**
     * firstMoveSelect turns on the layer hit test in onTouchEvent; deleteTouchActive marks a press
     * that began on the delete button, and deleteHighlighted picks the pressed icon while the
     * finger stays on it.
     */
    private boolean firstMoveSelect = false, deleteTouchActive = false, deleteHighlighted = false;
    /**
     * activeTattooIndex starts at 0 and may point past the list end, in which case
     * getCurrentTattoo returns null; restoredActiveTattooIndex holds the index read back from
     * saved state until fetched.
     */
    private int activeTattooIndex, restoredActiveTattooIndex = NO_TATTOO_INDEX;
    private DeleteTattooCallback deleteTattooCallback;
    private static final String KEY_SUPER_STATE = "EffectView_save", KEY_MATRIX = "matrix_save", KEY_ORG_SCALE = "org_scale_save", KEY_ACTIVE_TATTOO_INDEX = "activeTattooIndex";
    public static final int NO_TATTOO_INDEX = -1;

    public interface DeleteTattooCallback {
        void onDeleteTattoo(EffectEditorModel tattoo);
    }

    public interface FirstMoveCallback {
        void onFirstMove(EffectEditorModel selectedTattoo, EffectEditorModel currentTattoo);
    }

    /**
     * Rectangles given as fractions of a layer bitmap's width and height, each grown on every side
     * by insetRatio times its shorter side before placeTattoo erases it.
     */
    public static class EraseRegions {
        List<RectF> regions;  float insetRatio;
        public EraseRegions(List<RectF> regions, float insetRatio) {
            this.regions = regions;
            this.insetRatio = insetRatio;
        }
    }

    public EffectView(Context c) {
        super(c);
        initPaints();
    }

    public EffectView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initPaints();
    }

    public EffectView(Context c, AttributeSet attrs, int style) {
        super(c, attrs, style);
        initPaints();
    }

    @SuppressLint("NewApi")
    protected void setupApiSpecific() {
    }

    /**
     * The output starts at the base bitmap's size and may be shrunk in place by drawTattoos when a
     * crop applies.
     */
    public static Bitmap renderBitmap(Bitmap baseBitmap, Matrix baseMatrix, List<EffectEditorModel> tattoos, EffectFilter filter, CropType cropType, SaveListener textTag) {
        Bitmap result = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        EffectView.drawTattoos(baseBitmap, result, baseMatrix, tattoos, filter, cropType, textTag);
        return result;
    }

    /**
     * Keeps the previous pair of touch points and their vector before saveTouchPoints overwrites
     * them.
     */
    private void saveTouchState() {
        prevTouchPoint0.set(touchPoint0);
        prevTouchPoint1.set(touchPoint1);
        prevTouchVector.set(touchVector);
    }

    /**
     * Converts the finger's view-pixel offset since the drag began into layer space using only the
     * scale entries of viewToImageMatrix, ignoring rotation or skew. For example, with the base
     * image shown at twice its size the scale is 0.5, so a 40 px drag moves the layer 20 units.
     */
    private void applyDragTranslation(Matrix m, float x, float y) {
        viewToImageMatrix.getValues(viewMatrixValues);
        float tx = viewMatrixValues[0] * (x - dragStartPoint.x);
        float ty = viewMatrixValues[4] * (y - dragStartPoint.y);
        m.postTranslate(tx, ty);
    }

    /**
     * While erasing, the circle follows the finger; otherwise, when the preview flag is set, it
     * sits at the canvas centre. A white fill under a 3 px black ring shows the eraser size in
     * view pixels. Returns whether anything was drawn.
     */
    private boolean drawEraserPreview(Canvas canvas) {
        boolean erasing = editMode == Mode.ERASE && isTattooTouchEnabled() && touchDown;
        if (!erasing && !showEraserPreview) return false;
        float cx = erasing ? eraseCenterX : canvas.getWidth() / 2;
        float cy = erasing ? eraseCenterY : canvas.getHeight() / 2;
        eraserPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, eraseRadius, eraserPaint);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeWidth(3.0f);
        eraserPaint.setColor(Color.BLACK);
        canvas.drawCircle(cx, cy, eraseRadius, eraserPaint);
        return true;
    }

    /**
     * Flattens the base image and every layer into output, using only static state so it can run
     * without a view. The global filter colours the base, each layer gets its own adjustments
     * followed by the same filter, a crop shrinks the result, and a text tag may be drawn last.
     */
    public static void drawTattoos(Bitmap baseBitmap, Bitmap output, Matrix baseMatrix, List<EffectEditorModel> tattoos, EffectFilter filter, CropType cropType, SaveListener textTag) {
        Paint paint = new Paint();
        // A null filter yields the identity matrix, so the base is drawn unchanged.
        ColorMatrix filterMatrix = filterToColorMatrix(filter);
        paint.setColorFilter(new ColorMatrixColorFilter(filterMatrix));
        Matrix inverse = new Matrix();
        // Without a crop type the source rectangle is the whole base bitmap, and needsCrop stays
        // false.
        Rect srcRect = cropType != null ? cropType.getCropRect(baseBitmap.getWidth(), baseBitmap.getHeight()) : new Rect(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
        Rect dstRect = new Rect(0, 0, srcRect.width(), srcRect.height());
        boolean needsCrop = !srcRect.equals(new Rect(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight()));
        Canvas canvas = new Canvas(output);
        // The base is drawn at full bitmap size with the identity matrix, so output must be at
        // least as large as baseBitmap.
        canvas.drawBitmap(baseBitmap, new Matrix(), paint);
        for (EffectEditorModel tattoo : tattoos) {
            Bitmap tattooBitmap = tattoo.getBitmap();
            Matrix tattooMatrix = tattoo.getTransform();
            // Layers without a bitmap or transform are skipped rather than stopping the export.
            if (tattooBitmap == null || tattooMatrix == null) continue;
            canvas.save();
            // transform takes layer bitmap pixels through tattooMatrix into the base matrix's
            // space, then through the inverse of baseMatrix into base bitmap pixels, the output's
            // coordinates.
            Matrix transform = new Matrix();
            baseMatrix.invert(transform);
            transform.preConcat(tattooMatrix);
            Path path = new Path(tattoo.getCurrentPath());
            // An erase path is stored in the base matrix's space, while a MOVE-mode path is in
            // layer bitmap pixels; mapping the erase path back through the inverse layer matrix
            // puts both in bitmap pixels before transform is applied.
            if (tattoo.getMode() == Mode.ERASE) {
                tattooMatrix.invert(inverse);
                path.transform(inverse);
            }
            path.transform(transform);
            // DIFFERENCE removes the path's area from the clip, so the erased parts of the layer
            // are left undrawn.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            // Transparency from 0 to 1 becomes paint alpha from 0 to 255, clamped. For example, 0.5
            // gives 127.
            paint.setAlpha((int) Math.max(0.0f, Math.min(255.0f, tattoo.getTransparency() * 255.0f)));
            // The layer's brightness, contrast and tint come first and the global filter last, so
            // layers are coloured the same way as the filtered base.
            paint.setColorFilter(createTattooColorFilter(tattoo, filterMatrix));
            canvas.drawBitmap(tattooBitmap, transform, paint);
            canvas.restore();
        }
        if (needsCrop) {
            // Copy the cropped rows out, shrink the bitmap in place, then write them back
            ArrayList<int[]> pixelRows = new ArrayList<int[]>();
            for (int y = srcRect.top; y < srcRect.bottom; ++y) {
                int width = srcRect.width();
                int[] row = new int[width];
                output.getPixels(row, 0, width, srcRect.left, y, width, 1);
                pixelRows.add(row);
            }
            // Detaches the bitmap from the canvas before it is reconfigured; a
            // NullPointerException from this call is ignored.
            try {
                canvas.setBitmap(null);
            }
            catch (NullPointerException e) {}
            // reconfigure cannot grow past the bitmap's allocation, but the crop is never larger
            // than the full image, so it fits. Row i of the copy becomes row i of the output: with
            // a crop whose top is 20, source row 20 becomes row 0.
            output.reconfigure(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
            for (int i = 0; i < pixelRows.size(); ++i) {
                int[] row = pixelRows.get(i);
                output.setPixels(row, 0, row.length, 0, i, row.length, 1);
            }
            canvas.setBitmap(output);
        }
        // The label is drawn after cropping, so its fractional bounds refer to the cropped output.
        if (textTag != null && textTag.hasContent() && textTag.text.length() > 0) {
            drawTextLabel(canvas, textTag);
        }
        try {
            canvas.setBitmap(null);
        }
        catch (NullPointerException e) {}
    }

    /**
     * Fits the tag's text into a box given as fractions of the canvas size: measure at 20 px,
     * scale by the tighter axis, re-measure, then place by gravity. For example, text measuring
     * 100 by 20 in a 300 by 30 box gives scales 3 and 1.5, so the size becomes 30.
     */
    private static void drawTextLabel(Canvas canvas, SaveListener textTag) {
        Rect textBounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20.0f);
        textPaint.getTextBounds(textTag.text, 0, textTag.text.length(), textBounds);
        Rect bounds = new Rect((int) ((float) canvas.getWidth() * textTag.bounds.left), (int) ((float) canvas.getHeight() * textTag.bounds.top), (int) ((float) canvas.getWidth() * textTag.bounds.right), (int) ((float) canvas.getHeight() * textTag.bounds.bottom));
        float scaleX = (float) bounds.width() / (float) textBounds.width();
        float scaleY = (float) bounds.height() / (float) textBounds.height();
        float scale = Math.min(scaleX, scaleY);
        textPaint.setTextSize(20.0f * scale);
        textPaint.getTextBounds(textTag.text, 0, textTag.text.length(), textBounds);
        // Starts from the box centre; subtracting the descent and adding half the measured text
        // height puts the baseline so the glyphs sit roughly centred vertically.
        Point textDrawPoint = new Point(bounds.centerX(), (int) ((float) bounds.centerY() - textPaint.descent() + (float) (textBounds.height() / 2)));
        // Gravity flags: top / bottom, then left (start) / right (end)
        if ((textTag.gravity & Gravity.TOP) == Gravity.TOP) {
            // Top or bottom gravity moves the text by half the spare height, putting it against
            // that edge of the box.
            textDrawPoint.y -= (bounds.height() - textBounds.height()) / 2;
        } else if ((textTag.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            textDrawPoint.y += (bounds.height() - textBounds.height()) / 2;
        }
        if ((textTag.gravity & Gravity.LEFT) == Gravity.LEFT || (textTag.gravity & Gravity.START) == Gravity.START) {
            // Left or right gravity does the same with half the spare width; the paint is
            // centre-aligned, so x stays the text's middle.
            textDrawPoint.x -= (bounds.width() - textBounds.width()) / 2;
        } else if ((textTag.gravity & Gravity.RIGHT) == Gravity.RIGHT || (textTag.gravity & Gravity.END) == Gravity.END) {
            textDrawPoint.x += (bounds.width() - textBounds.width()) / 2;
        }
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textTag.textColor);
        canvas.drawText(textTag.text, textDrawPoint.x, textDrawPoint.y, textPaint);
        // The outline is stroked over the fill at 3% of the measured text height.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth((float) textBounds.height() * 0.03f);
        textPaint.setColor(textTag.outlineColor);
        canvas.drawText(textTag.text, textDrawPoint.x, textDrawPoint.y, textPaint);
    }

    /**
     * Adds one eraser circle to the current layer, which must exist. The point and radius are
     * mapped with viewToImageMatrix as last refreshed, which handleEraseTouch does only on
     * ACTION_DOWN. The listener receives the point as fractions of the view size, for example 540
     * in a 1080 px wide view gives 0.5.
     */
    private void eraseAt(int x, int y) {
        touchPts[0] = x;
        touchPts[1] = y;
        viewToImageMatrix.mapPoints(touchPts);
        eraseCenterX = x;
        eraseCenterY = y;
        getCurrentTattoo().addCircle(touchPts[0], touchPts[1], viewToImageMatrix.mapRadius(this.eraseRadius));
        invalidate();
        if (touchActionListener != null) {
            touchActionListener.onPointMoved((float) x * 1.0f / (float) getWidth(), (float) y * 1.0f / (float) getHeight());
        }
    }

    /**
     * Requires at least two pointers in the event; the vector runs from the first finger to the
     * second.
     */
    private void saveTouchPoints(MotionEvent event) {
        touchPoint0.set(event.getX(0), event.getY(0));
        touchPoint1.set(event.getX(1), event.getY(1));
        touchVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    /**
     * Mirrors the active layer in place by scaling by -1 about its bitmap centre mapped into layer
     * space. The scale is applied on the layer-space axes, so a rotated tattoo is mirrored across
     * a screen-aligned line rather than its own axis. Returns false without a current layer or
     * active bitmap.
     */
    private boolean flipTattoo(boolean horizontal, boolean vertical) {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo == null || activeBitmap == null) {
            return false;
        }
        Mode prevMode = tattoo.getMode();
        tattoo.setMode(Mode.MOVE);
        flipPivot[0] = (float) activeBitmap.getWidth() / 2.0f;
        flipPivot[1] = (float) activeBitmap.getHeight() / 2.0f;
        tattooMatrix.mapPoints(flipPivot);
        int sx = horizontal ? -1 : 1;
        int sy = vertical ? -1 : 1;
        tattooMatrix.postScale(sx, sy, flipPivot[0], flipPivot[1]);
        tattoo.setMode(prevMode);
        invalidate();
        this.saveStateEnabled = false;
        return true;
    }

    protected static ColorMatrix filterToColorMatrix(EffectFilter filter) {
        if (filter != null) {
            return new ColorMatrix(filter.getMatrix());
        }
        return new ColorMatrix();
    }

    /**
     * Builds fresh scratch matrices on every call, so the static export path shares nothing with a
     * view's own matrices.
     */
    protected static ColorFilter createTattooColorFilter(EffectEditorModel tattoo, ColorMatrix filterMatrix) {
        return buildColorFilter(tattoo, new ColorMatrix(), new ColorMatrix(), new ColorMatrix(), filterMatrix, new ColorMatrix());
    }

    /**
     * Chains four colour steps into outputMatrix: brightness, then contrast, then tint, then the
     * optional filter. Each ColorMatrix array is 4 rows of 5, so indices 0, 6, 12 and 18 are the
     * channel multipliers and 4, 9, 14 and 19 the offsets. The passed-in matrices are overwritten.
     */
    protected static ColorFilter buildColorFilter(EffectEditorModel layer, ColorMatrix tintMatrix, ColorMatrix contrastMatrix, ColorMatrix brightnessMatrix, ColorMatrix filterMatrix, ColorMatrix outputMatrix) {
        tintMatrix.reset();
        float[] tintValues = tintMatrix.getArray();
        // Tint multiplies each channel by the mul color's channel divided by 255, then adds the
        // add color's channel. For example, mul red 128 and add red 20 map a red
        // value of 200 to 200 * 0.502 + 20, about 120.
        tintValues[0] = (float) Color.red(layer.getMulColor()) / 255.0f;
        tintValues[6] = (float) Color.green(layer.getMulColor()) / 255.0f;
        tintValues[12] = (float) Color.blue(layer.getMulColor()) / 255.0f;
        tintValues[18] = 1.0f;
        tintValues[4] = Color.red(layer.getAddColor());
        tintValues[9] = Color.green(layer.getAddColor());
        tintValues[14] = Color.blue(layer.getAddColor());
        tintValues[19] = 0.0f;
        // Contrast is read from the layer. The offset keeps mid-grey fixed. For
        // example, contrast 1.5 gives translate -63.75, so 128 becomes 128 * 1.5 - 63.75 = 128.25.
        float contrast = layer.getContrast();
        float translate = (1.0f - contrast) / 2.0f * 255.0f;
        contrastMatrix.reset();
        float[] contrastValues = contrastMatrix.getArray();
        contrastValues[0] = contrast;
        contrastValues[6] = contrast;
        contrastValues[12] = contrast;
        contrastValues[4] = translate;
        contrastValues[9] = translate;
        contrastValues[14] = translate;
        // The brightness offset is read from the layer, where setTattooBrightness
        // writes it. It is added unchanged to R, G and B.
        float brightness = layer.getBrightness();
        float[] brightnessValues = brightnessMatrix.getArray();
        brightnessMatrix.reset();
        brightnessValues[4] = brightness;
        brightnessValues[9] = brightness;
        brightnessValues[14] = brightness;
        // setConcat(contrast, brightness) applies brightness first and contrast second; each
        // postConcat then adds a step after those.
        outputMatrix.setConcat(contrastMatrix, brightnessMatrix);
        outputMatrix.postConcat(tintMatrix);
        if (filterMatrix != null) {
            outputMatrix.postConcat(filterMatrix);
        }
        return new ColorMatrixColorFilter(outputMatrix);
    }

    /**
     * Shifts the matrix so the mapped centre of activeBitmap lies within 0 to the view's width and
     * height. For example, a centre at x -30 is moved right by 30.
     */
    private void clampTranslation(Matrix m) {
        imageCenterPts[0] = (float) this.activeBitmap.getWidth() / 2.0f;
        imageCenterPts[1] = (float) this.activeBitmap.getHeight() / 2.0f;
        m.mapPoints(imageCenterPts);
        if (imageCenterPts[0] > (float) this.getWidth()) {
            m.postTranslate((float) this.getWidth() - imageCenterPts[0], 0.0f);
        } else if (imageCenterPts[0] < 0.0f) {
            m.postTranslate(0.0f - imageCenterPts[0], 0.0f);
        }
        if (imageCenterPts[1] > (float) this.getHeight()) {
            m.postTranslate(0.0f, (float) this.getHeight() - imageCenterPts[1]);
        } else if (imageCenterPts[1] < 0.0f) {
            m.postTranslate(0.0f, 0.0f - imageCenterPts[1]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The global filter is set on the inherited paint before super draws the base image with
        // it.
        this.paint.setColorFilter(filterColorFilter);
        super.onDraw(canvas);
        if (this.baseBitmap == null || this.baseMatrix == null) {
            return;
        }
        boolean active = this.isTattooTouchEnabled();
        // overlayMatrix maps the base matrix's space into view pixels, so layer transforms can be
        // drawn straight onto the view canvas.
        this.baseMatrix.invert(this.overlayMatrix);
        this.overlayMatrix.postConcat(this.getBaseCurrentMatrix());
        canvas.save();
        this.imageClipPath.reset();
        // imageClipPath is the base bitmap's outline in view pixels; other layers are clipped to
        // it so they do not spill past the image.
        this.imageClipPath.addRect(0.0f, 0.0f, this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Path.Direction.CW);
        this.imageClipPath.transform(this.getBaseCurrentMatrix());
        canvas.clipPath(this.imageClipPath, Region.Op.INTERSECT);
        canvas.concat(this.overlayMatrix);
        // Each pass restores and saves again so clips never stack from one layer to the next; one
        // save before the loop and one restore after it keep the save count balanced.
        for (int i = 0; i < tattoos.size(); ++i) {
            if (i == activeTattooIndex && active) {
                // The active tattoo is drawn without the image clip so it stays visible while edited
                canvas.restore();
                canvas.save();
                canvas.concat(this.overlayMatrix);
                EffectEditorModel tattoo = tattoos.get(i);
                this.drawTattoo(canvas, tattoo, this.isTattooTouchEnabled());
                canvas.restore();
                canvas.save();
                canvas.clipPath(this.imageClipPath, Region.Op.INTERSECT);
                canvas.concat(this.overlayMatrix);
                continue;
            }
            canvas.restore();
            canvas.save();
            // With a crop type, the inherited clipPath limits non-active layers to the cropped
            // area instead of the whole image.
            if (cropType != null) {
                canvas.clipPath(clipPath, Region.Op.INTERSECT);
            } else {
                canvas.clipPath(this.imageClipPath, Region.Op.INTERSECT);
            }
            canvas.concat(overlayMatrix);
            this.drawTattoo(canvas, tattoos.get(i), false);
            canvas.restore();
            canvas.save();
            canvas.clipPath(this.imageClipPath, Region.Op.INTERSECT);
            canvas.concat(this.overlayMatrix);
        }
        canvas.restore();
        // The delete icon and eraser preview are drawn after the final restore, in plain view
        // pixels on top of all layers.
        Rect deleteRect = this.getDeleteTattooPos();
        if (deleteRect != null) {
            canvas.drawBitmap(deleteHighlighted ? this.deleteIconPressedBitmap : this.deleteIconBitmap, null, deleteRect, null);
        }
        this.drawEraserPreview(canvas);
    }

    /**
     * The pivot is the tattoo bitmap's center, since activeBitmap is set from the active tattoo's
     * bitmap. The matrix has already been reset to gestureStartMatrix, so the angle is the total
     * turn since the pinch began. It is multiplied by 1.5: a 20 degree twist of the fingers turns
     * the tattoo 30 degrees.
     */
    private boolean rotateWithTouch(Matrix m, MotionEvent event) {
        // The pivot uses integer halves of the bitmap size, so an odd width of 101 gives 50.
        rotatePivot[0] = (float) (activeBitmap.getWidth() / 2);
        rotatePivot[1] = (float) (activeBitmap.getHeight() / 2);
        m.mapPoints(rotatePivot);
        // For move events the action index is 0, so this branch runs on every pinch move and the
        // return value reports whether a rotation was applied.
        if (event.getActionIndex() < 2) {
            saveTouchState();
            saveTouchPoints(event);
            // Rotation angle between the two-finger vectors, amplified by 1.5 and converted to degrees
            float angle = (float) ((Math.atan2(touchVector.y, touchVector.x) - Math.atan2(rotateStartVector.y, rotateStartVector.x)) * 1.5 * 180.0 / Math.PI);
            m.postRotate(angle, rotatePivot[0], rotatePivot[1]);
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fits a matrix once the view has its size, but only if no transform is held yet.
        this.initMatrix();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is read; any other state is ignored and the parent never sees it.
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            if (b.containsKey("org_scale_save")) {
                updateScaleLimits(b.getFloat("org_scale_save"));
            }
            // The index is only stashed; the caller picks it up through
            // getAndClearRestoredActiveTattooIndex once the layers are back. A missing key reads
            // as 0.
            restoredActiveTattooIndex = b.getInt(KEY_ACTIVE_TATTOO_INDEX);
            Parcelable superState = b.getParcelable(KEY_SUPER_STATE);
            super.onRestoreInstanceState(superState);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        // The parent's state is nested under its own key so onRestoreInstanceState can pass it
        // back unchanged.
        b.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        if (tattooMatrix != null) {
            tattooMatrix.getValues(matrixValues);
            b.putFloatArray(KEY_MATRIX, matrixValues);
            b.putFloat(KEY_ORG_SCALE, orgScale);
        }
        // Each layer is asked to save its own state; the layers are not written into this bundle.
        for (EffectEditorModel tattoo : tattoos) {
            tattoo.saveState();
        }
        b.putInt(KEY_ACTIVE_TATTOO_INDEX, activeTattooIndex);
        return b;
    }

    private void prepareCurrentTattoo() {
        getCurrentTattoo().commitPath();
    }

    /**
     * Resizes the active layer about its bitmap centre mapped into layer space, leaving the centre
     * fixed on screen. A null axis gets a factor of 1 and keeps its stored size.
     */
    private void scaleTattoo(Float width, Float height) {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo == null || activeBitmap == null) {
            return;
        }
        Mode prevMode = tattoo.getMode();
        tattoo.setMode(Mode.MOVE);
        scalePivot[0] = (float) activeBitmap.getWidth() / 2.0f;
        scalePivot[1] = (float) activeBitmap.getHeight() / 2.0f;
        tattooMatrix.mapPoints(scalePivot);
        // The requested size is divided by the stored size. For example, stored width 100 and new
        // width 150 give sx 1.5. A null argument leaves that axis unchanged. Width is stored with
        // setWidth and height with setHeight.
        float sx = width != null ? width.floatValue() / tattoo.getWidth() : 1.0f;
        float sy = height != null ? height.floatValue() / tattoo.getHeight() : 1.0f;
        tattooMatrix.postScale(sx, sy, scalePivot[0], scalePivot[1]);
        if (width != null) {
            tattoo.setWidth(width.floatValue());
        }
        if (height != null) {
            tattoo.setHeight(height.floatValue());
        }
        tattoo.setMode(prevMode);
        invalidate();
        this.saveStateEnabled = false;
    }

    /**
     * Composes view to base bitmap (inverse of the current display matrix) with base bitmap to
     * base matrix space. Without a baseMatrix the previous value stays.
     */
    private void updateViewToImageMatrix() {
        if (baseMatrix != null) {
            getBaseCurrentMatrix().invert(viewToImageMatrix);
            viewToImageMatrix.postConcat(baseMatrix);
        }
    }

    /**
     * Example: a fit scale of 0.4 with the default multiplier gives minZoom 0.01 and maxZoom 5; a
     * fit scale of 3 gives maxZoom 6, since the upper bound is never below 5.
     */
    private void updateScaleLimits(float scale) {
        orgScale = scale;
        minZoom = minScaleMult * scale;
        maxZoom = Math.max(scale * 2.0f, 5.0f);
    }

    /**
     * Scales the matrix about a view-pixel point, clamped so the resulting zoom stays within
     * minZoom and maxZoom. Zoom is read as the larger absolute value of entries 0 and 1, which for
     * a pure scale is the scale itself and under rotation is the larger of scale times cos or sin.
     * For example, zoom 1, factor 8 and maxZoom 5 clamp the factor to 5.
     */
    private void zoomMatrix(Matrix m, float zoomBy, float x, float y) {
        m.getValues(matrixValues);
        float currentZoom = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
        float zoom = currentZoom * zoomBy;
        if (zoom < minZoom) {
            zoomBy = minZoom / currentZoom;
        } else if (zoom > maxZoom) {
            zoomBy = maxZoom / currentZoom;
        }
        zoomPivot[0] = x;
        zoomPivot[1] = y;
        // The pivot arrives in view pixels and is mapped into layer space, so viewToImageMatrix
        // must be current.
        viewToImageMatrix.mapPoints(zoomPivot);
        m.postScale(zoomBy, zoomBy, zoomPivot[0], zoomPivot[1]);
        m.getValues(matrixValues);
        Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
    }

    @Override
    public void setImageBitmap(Bitmap source) {
        super.setImageBitmap(source);
        // Dropping tattooMatrix lets initMatrix fit a new transform to this bitmap.
        activeBitmap = source;
        tattooMatrix = null;
        initMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        Bitmap decoded = BitmapFactory.decodeResource(this.getResources(), resId);
        this.setImageBitmap(decoded);
    }

    /**
     * Reuses the view's scratch matrices, so the filter is rebuilt for each draw from the layer's
     * current values and the global filter.
     */
    protected ColorFilter createTattooFilter(EffectEditorModel tattoo) {
        return buildColorFilter(tattoo, tintMatrix, brightnessMatrix, contrastMatrix, filterColorMatrix, resultColorMatrix);
    }

    /**
     * Draws one layer through its transform with its erase path clipped using op, and optionally a
     * dashed frame around it. Recycled or missing bitmaps and missing transforms draw nothing.
     */
    protected void drawTattooWithOp(Canvas canvas, EffectEditorModel tattooLayer, boolean drawOverlay, Region.Op op) {
        Bitmap tattooBitmap = tattooLayer.getBitmap();
        Matrix tattooMatrix = tattooLayer.getTransform();
        if (tattooBitmap == null || tattooBitmap.isRecycled() || tattooMatrix == null) {
            return;
        }
        canvas.save();
        tattooPath.set(tattooLayer.getCurrentPath());
        // A MOVE-mode path is stored in bitmap pixels and must be mapped by the layer transform;
        // an ERASE-mode path is already in the base matrix's space, which is the canvas's space
        // here.
        if (tattooLayer.getMode() == Mode.MOVE) {
            tattooPath.transform(tattooMatrix);
        }
        // Same transparency-to-alpha clamp as in drawTattoos.
        tattooPaint.setAlpha((int) Math.max(0.0f, Math.min(255.0f, tattooLayer.getTransparency() * 255.0f)));
        canvas.clipPath(tattooPath, op);
        tattooPaint.setColorFilter(createTattooFilter(tattooLayer));
        canvas.drawBitmap(tattooBitmap, tattooMatrix, tattooPaint);
        // The filter is cleared so the shared paint carries nothing into the next draw.
        tattooPaint.setColorFilter(null);
        canvas.restore();
        if (drawOverlay) {
            // The frame extends 2.5% of the bitmap's size past each edge, for example 10 by 5
            // units for a 400 by 200 bitmap. It is drawn through the layer transform, so its
            // dashes and stroke scale and rotate with the layer.
            float outlineHeight = tattooBitmap.getHeight() * 0.025f;
            float outlineWidth = tattooBitmap.getWidth() * 0.025f;
            outlinePath.reset();
            outlinePath.addRect(-outlineWidth, -outlineHeight, tattooBitmap.getWidth() + outlineWidth, tattooBitmap.getHeight() + outlineHeight, Path.Direction.CW);
            canvas.save();
            canvas.concat(tattooMatrix);
            canvas.drawPath(outlinePath, outlinePaint);
            canvas.restore();
        }
    }

    public EffectEditorModel getCurrentTattoo() {
        // Returns null for NO_TATTOO_INDEX and for any index past the list end.
        return activeTattooIndex >= 0 && activeTattooIndex < tattoos.size() ? tattoos.get(activeTattooIndex) : null;
    }

    /**
     * Places the delete button on the active layer's top-right bitmap corner: corner in bitmap
     * pixels, through the layer transform, then through the inverse view mapping into view pixels.
     * The square's half side is 6% of the view width, for example 64 px in a 1080 px view. Returns
     * a shared Rect that later calls overwrite, or null outside MOVE-mode editing or without both
     * icons.
     */
    protected Rect getDeleteTattooPos() {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo == null || !isTattooTouchEnabled() || editMode != Mode.MOVE || deleteIconBitmap == null || deleteIconPressedBitmap == null) {
            return null;
        }
        Matrix tattooMatrix = tattoo.getTransform();
        Bitmap tattooBitmap = tattoo.getBitmap();
        if (tattooBitmap == null || tattooBitmap.isRecycled() || tattooMatrix == null) {
            return null;
        }
        // The delete button sits on the tattoo's top-right corner
        deleteCenterPts[0] = (float) tattooBitmap.getWidth();
        deleteCenterPts[1] = 0.0f;
        tattooMatrix.mapPoints(deleteCenterPts);
        updateViewToImageMatrix();
        viewToImageMatrix.invert(imageToViewMatrix);
        imageToViewMatrix.mapPoints(deleteCenterPts);
        int halfSize = (int) ((float) getWidth() * 0.06f);
        deleteTattooRect.set((int) deleteCenterPts[0] - halfSize, (int) deleteCenterPts[1] - halfSize, (int) deleteCenterPts[0] + halfSize, (int) deleteCenterPts[1] + halfSize);
        return deleteTattooRect;
    }

    public void setMinScaleMult(float minScaleMult) {
        this.minScaleMult = minScaleMult;
        // Bounds are recomputed from the current orgScale so the new multiplier applies at once.
        updateScaleLimits(orgScale);
    }

    protected void drawTattoo(Canvas canvas, EffectEditorModel tattooLayer, boolean drawOverlay) {
        drawTattooWithOp(canvas, tattooLayer, drawOverlay, Region.Op.DIFFERENCE);
    }

    protected float getDefaultScaleMult() {
        return DEFAULT_SCALE_MULT;
    }

    /**
     * Fits a transform only when a bitmap is present and none is held. orgScale is read from the
     * fit matrix before it is converted from view pixels into the base matrix's space; the result
     * is then shrunk by the default multiplier about the view centre, which needs the view size.
     * For example, a fit scale of 2 gives minZoom 0.05 and maxZoom 5.
     */
    protected void initMatrix() {
        if (activeBitmap != null && tattooMatrix == null) {
            tattooMatrix = this.createFitMatrix(activeBitmap);
            if (tattooMatrix != null) {
                tattooMatrix.getValues(matrixValues);
                updateScaleLimits(matrixValues[0]);
                if (baseMatrix != null) {
                    Matrix viewFitMatrix = new Matrix();
                    getBaseCurrentMatrix().invert(viewFitMatrix);
                    viewFitMatrix.postConcat(baseMatrix);
                    tattooMatrix.postConcat(viewFitMatrix);
                    this.zoomMatrix(tattooMatrix, this.getDefaultScaleMult(), getWidth() / 2, getHeight() / 2);
                }
                invalidate();
            }
        }
    }

    /**
     * Only onEditFinished must be implemented; the other callbacks default to doing nothing.
     */
    public abstract static class TouchActionListener {
        public void onPointMoved(float xRatio, float yRatio) {
        }

        public void onTouchUp() {}
        public void onTouchDown() {}
        public abstract void onEditFinished();
        public void onGestureEnd() {}
        public void onDragStart() {}
        public void onZoomUpdate() {}
        public void onEraseStart() {}
        public void onZoomStart() {}
    }
 
    protected float getDeleteButtonSize() {
        return (float) this.getWidth() / 8.0f;
    }

    /**
     * Sets up the dashed frame paint used around the active layer and smoothing for the eraser
     * preview.
     */
    protected void initPaints() {
        this.setupApiSpecific();
        this.outlinePaint.setColor(Color.parseColor("#282828"));
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        // Dashes are 10 dp and the stroke is 2.5 dp.
        float dashSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, this.getResources().getDisplayMetrics());
        this.outlinePaint.setPathEffect(new DashPathEffect(new float[]{ dashSize, dashSize }, 0.0f));
        this.outlinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, this.getResources().getDisplayMetrics()));
        this.eraserPaint.setAntiAlias(true);
    }

    /**
     * While layers take touches, the zoom getters report the active layer's zoom instead of the
     * parent's, and the maximum is at least 2.
     */
    @Override
    public float getMaxZoom() {
        if (this.isTattooTouchEnabled()) {
            return Math.max(maxZoom, 2.0f);
        }
        return super.getMaxZoom();
    }

    @Override
    public float getMinZoom() {
        if (this.isTattooTouchEnabled()) {
            return minZoom;
        }
        return super.getMinZoom();
    }

    @Override
    public float getOrgZoom() {
        if (this.isTattooTouchEnabled()) {
            return this.getDefaultScaleMult() * orgScale;
        }
        return super.getOrgZoom();
    }

    /**
     * Uses the same zoom measure as zoomMatrix, and 1 when no transform is held.
     */
    @Override
    public float getCurrentZoom() {
        if (this.isTattooTouchEnabled()) {
            if (tattooMatrix != null) {
                tattooMatrix.getValues(matrixValues);
                return Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
            }
            return 1.0f;
        }
        return super.getCurrentZoom();
    }

    public float getEraseRadius() {
        return eraseRadius;
    }

    public void setEraseRadius(float val) {
        eraseRadius = val;
        invalidate();
    }

    /**
     * On down, the layer's path is committed and the view mapping refreshed before the first
     * circle; moves add circles using that mapping; up or cancel ends the stroke. Other pointer
     * actions are ignored.
     */
    protected void handleEraseTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchDown = true;
                prepareCurrentTattoo();
                this.updateViewToImageMatrix();
                this.eraseAt((int) event.getX(), (int) event.getY());
                if (touchActionListener != null) {
                    touchActionListener.onTouchDown();
                }
                this.saveStateEnabled = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                this.eraseAt((int) event.getX(), (int) event.getY());
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchDown = false;
                if (touchActionListener != null) {
                    touchActionListener.onTouchUp();
                }
                break;
        }
    }

    public TouchActionListener getActionListener() {
        return touchActionListener;
    }

    public int getActiveTattooIndex() {
        return activeTattooIndex;
    }

    /**
     * One-shot read: the stored index is cleared whether or not it was used. An index past the
     * list end becomes NO_TATTOO_INDEX, for example 3 with two layers.
     */
    public int getAndClearRestoredActiveTattooIndex() {
        if (tattoos == null || restoredActiveTattooIndex >= tattoos.size()) {
            restoredActiveTattooIndex = NO_TATTOO_INDEX;
        }
        int index = restoredActiveTattooIndex;
        restoredActiveTattooIndex = NO_TATTOO_INDEX;
        return index;
    }

    protected ColorFilter getFilterColorFilter() {
        return filterColorFilter;
    }

    protected ColorMatrix getFilterColorMatrix() {
        return filterColorMatrix;
    }

    /**
     * Exports with no filter, crop or text.
     */
    public Bitmap getFinalBitmap() {
        return renderBitmap(baseBitmap, baseMatrix, tattoos, EffectFilter.NONE, null, null);
    }

    /**
     * Requires a held tattooMatrix and returns a shared matrix that the next call overwrites.
     */
    protected Matrix getInvertMatrix() {
        tattooMatrix.invert(invertMatrix);
        return invertMatrix;
    }

    public String getTattooUndoLabel() {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo != null) {
            return tattoo.getLastActionName(getContext());
        }
        return "";
    }

    public LinkedList<EffectEditorModel> getTattoos() {
        return tattoos;
    }

    public int getTattoosCount() {
        return tattoos.size();
    }

    /**
     * Runs on every MOVE-mode event. A press that begins on the delete button tracks that button
     * until up instead of moving the layer; other presses drag with one finger and zoom and rotate
     * with two, always from the matrix saved when the gesture started.
     */
    protected void handleMoveTouch(MotionEvent event) {
        Rect deleteRect = getDeleteTattooPos();
        boolean hitDelete = deleteRect != null && deleteRect.contains((int) event.getX(), (int) event.getY());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Pressing the delete button starts neither a drag nor touchDown; the button only
                // fires if the finger is still on it when lifted.
                if (hitDelete) {
                    deleteTouchActive = true;
                    deleteHighlighted = true;
                    break;
                }
                touchDown = true;
                gestureStartMatrix.set(tattooMatrix);
                dragStartPoint.set(event.getX(), event.getY());
                this.updateViewToImageMatrix();
                this.tattooMoveMode = MoveMode.DRAG;
                if (touchActionListener != null) {
                    touchActionListener.onDragStart();
                }
                this.saveStateEnabled = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!deleteTouchActive) {
                    this.zoomStartDistance = this.getPinchDistance(event);
                    // Fingers closer than 10 px are not treated as a pinch, so the drag mode stays
                    // and no tiny start distance can blow up the zoom factor.
                    if (this.zoomStartDistance > 10.0f) {
                        this.gestureStartMatrix.set(this.tattooMatrix);
                        this.calculateMidPoint(this.zoomCenter, event);
                        // Both midpoints are fixed at the start, so the zoom pivots about where
                        // the fingers first met, not where they move to.
                        this.calculateMidPoint(this.zoomStartPoint, event);
                        this.rotateStartVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                        this.saveTouchPoints(event);
                        this.tattooMoveMode = MoveMode.ZOOM;
                        if (touchActionListener != null) {
                            touchActionListener.onZoomStart();
                        }
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (deleteTouchActive) {
                    if (hitDelete && deleteTattooCallback != null) {
                        deleteTattooCallback.onDeleteTattoo(getCurrentTattoo());
                    }
                    deleteTouchActive = false;
                } else {
                    this.touchDown = false;
                    this.tattooMoveMode = MoveMode.NONE;
                    if (touchActionListener != null) {
                        touchActionListener.onGestureEnd();
                    }
                }
                deleteHighlighted = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After a second finger lifts, the mode stays NONE, so moving the remaining finger
                // does nothing until a new press.
                this.tattooMoveMode = MoveMode.NONE;
                if (touchActionListener != null) {
                    touchActionListener.onGestureEnd();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (deleteTouchActive) {
                    deleteHighlighted = hitDelete;
                    break;
                }
                if (this.tattooMoveMode == MoveMode.DRAG) {
                    // Example of the reset-then-apply pattern: a drag of 10 px then 25 px ends 25
                    // px from the start, not 35.
                    tattooMatrix.set(gestureStartMatrix);
                    applyDragTranslation(tattooMatrix, event.getX(), event.getY());
                } else if (this.tattooMoveMode == MoveMode.ZOOM) {
                    float dist = this.getPinchDistance(event);
                    tattooMatrix.set(gestureStartMatrix);
                    if (dist > 10.0f) {
                        // A spread from 100 px to 150 px gives a factor of 1.5 relative to the
                        // start matrix, before clamping.
                        float zoomByZoom = dist / zoomStartDistance;
                        zoomMatrix(tattooMatrix, zoomByZoom, zoomCenter.x, zoomCenter.y);
                        if (touchActionListener != null) {
                            touchActionListener.onZoomUpdate();
                        }
                    }
                    // Rotation is applied even when the fingers come within 10 px, so the layer
                    // can still turn then at its starting size.
                    this.rotateWithTouch(tattooMatrix, event);
                }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect deleteRect = getDeleteTattooPos();
        // On a press outside the delete button, with selection enabled in MOVE mode, the hit test
        // finds a candidate layer and reports it with the current one to the callback; the
        // selection itself is not changed here.
        if ((deleteRect == null || !deleteRect.contains((int) event.getX(), (int) event.getY())) && firstMoveSelect
                && editMode == Mode.MOVE && tattoos != null && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // Pick the touched tattoo closest to its center, preferring the current one
            Float closestDist = null;
            EffectEditorModel closest = null;
            for (EffectEditorModel tattoo : tattoos) {
                Pair<Float, Boolean> hit = hitTestTattoo(tattoo, event.getX(), event.getY());
                // A hit replaces the candidate when it is the first hit, closer than the
                // candidate, or the current layer. For example, hits at distances 50, then the
                // current layer at 80, then 30 pick 50, then the current layer, then the 30 one.
                // Nothing hit passes null.
                if (hit != null && hit.second && (closest == null || hit.first < closestDist || tattoo == getCurrentTattoo())) {
                    closest = tattoo;
                    closestDist = hit.first;
                }
            }
            if (firstMoveCallback != null) {
                firstMoveCallback.onFirstMove(closest, getCurrentTattoo());
            }
        }
        // Layer editing needs an active bitmap, a transform and touch enabled; otherwise the
        // parent handles the event. Every handled event redraws and is consumed.
        if (activeBitmap != null && tattooMatrix != null && tattooTouchEnabled) {
            if (editMode == Mode.MOVE) {
                this.handleMoveTouch(event);
                // In MOVE mode the parent's gesture handling also sees the event.
                this.onGestureEvent(event);
            } else if (editMode == Mode.ERASE) {
                this.handleEraseTouch(event);
            }
            this.invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public boolean flipHorizontal() {
        return this.flipTattoo(true, false);
    }

    public boolean flipVertical() {
        return this.flipTattoo(false, true);
    }

    public boolean isCurrentTattooVisible() {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo != null) {
            return tattoo.hasActions();
        }
        return false;
    }

    public boolean isTattooTouchEnabled() {
        return tattooTouchEnabled;
    }

    public EffectEditorModel removeActiveTattoo() {
        return removeTattooAt(activeTattooIndex);
    }

    public EffectEditorModel undoLastTattoo() {
        // Removes the last layer but keeps activeTattooIndex. With three layers and index 2 the
        // index now points past the end, so editing stops; with index 0 that layer stays active
        // and is reloaded.
        if (tattoos.isEmpty()) {
            return null;
        }
        EffectEditorModel removed = tattoos.removeLast();
        EffectEditorModel current = getCurrentTattoo();
        if (current != null) {
            current.setMode(editMode);
            // The transform is read before setImageBitmap, which clears tattooMatrix, and then put
            // back.
            Matrix transform = current.getTransform();
            setImageBitmap(current.getBitmap());
            current.setTransform(transform);
            tattooMatrix = transform;
        } else {
            // No layer is active, so touches no longer edit the removed layer's bitmap.
            activeBitmap = null;
            tattooMatrix = null;
        }
        invalidate();
        this.saveStateEnabled = false;
        return removed;
    }

    /**
     * After any removal, the last remaining layer becomes active. With no layer left, no tattoo
     * bitmap is edited.
     */
    public EffectEditorModel removeTattooAt(int index) {
        EffectEditorModel removed = null;
        // An out-of-range index removes nothing, but the last layer is still made active.
        if (index >= 0 && index < tattoos.size()) {
            removed = tattoos.remove(index);
        }
        if (this.getTattoosCount() > 0) {
            this.setActiveTattooIndex(this.getTattoosCount() - 1);
        } else {
            activeBitmap = null;
            tattooMatrix = null;
        }
        return removed;
    }

    public void notifyFinishedEditing() {
        // Fires only when a layer is current and has a bitmap.
        if (getCurrentTattoo() != null && activeBitmap != null && touchActionListener != null) {
            touchActionListener.onEditFinished();
        }
    }

    /**
     * Zooms by factor through the parent's double-tap zoom about the active layer's centre in view
     * pixels, or about the view centre without one. viewToImageMatrix is reused in place: inverted
     * to base-space-to-view, then prefixed with the layer transform, so it maps bitmap pixels to
     * the view until the next refresh.
     */
    public void zoomAroundImageCenter(float factor) {
        PointF centerPt = new PointF(getWidth() / 2, getHeight() / 2);
        if (tattooMatrix != null && activeBitmap != null) {
            zoomPivot[0] = (float) activeBitmap.getWidth() / 2.0f;
            zoomPivot[1] = (float) activeBitmap.getHeight() / 2.0f;
            updateViewToImageMatrix();
            viewToImageMatrix.invert(viewToImageMatrix);
            viewToImageMatrix.preConcat(tattooMatrix);
            viewToImageMatrix.mapPoints(zoomPivot);
            centerPt.set(zoomPivot[0], zoomPivot[1]);
        }
        doubleTapZoom(factor, centerPt.x, centerPt.y);
    }

    public void setActionListener(TouchActionListener listener) {
        this.touchActionListener = listener;
    }

    public void setActiveTattooIndex(int tattooIndex) {
        activeTattooIndex = tattooIndex;
        // An index outside the list throws from LinkedList.get.
        EffectEditorModel tattoo = tattoos.get(tattooIndex);
        tattoo.setMode(editMode);
        // The layer's transform is read before setImageBitmap replaces tattooMatrix with a fresh
        // fit; a layer without a transform leaves that fit in tattooMatrix.
        Matrix transform = tattoo.getTransform();
        setImageBitmap(tattoo.getBitmap());
        if (transform != null) {
            tattoo.setTransform(transform);
            tattooMatrix = transform;
        }
        invalidate();
        this.saveStateEnabled = false;
    }

    /**
     * Sets the active layer's zoom to an absolute value. For example, a current zoom of 0.5 and a
     * target of 1 give a factor of 2, still clamped by zoomMatrix.
     */
    public void setCurrentZoom(float zoom) {
        if (this.isTattooTouchEnabled()) {
            EffectEditorModel tattoo = getCurrentTattoo();
            Matrix transform = tattoo != null ? tattoo.getTransform() : null;
            Bitmap tattooBitmap = tattoo != null ? tattoo.getBitmap() : null;
            if (transform != null && tattooBitmap != null) {
                transform.getValues(matrixValues);
                float currentZoom = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
                float scaleFactor = zoom / currentZoom;
                this.updateViewToImageMatrix();
                viewToImageMatrix.invert(imageToViewMatrix);
                // zoomMatrix expects a view-pixel pivot, so the bitmap centre goes through the
                // layer transform and then the inverse view mapping.
                zoomPivot[0] = tattooBitmap.getWidth() / 2;
                zoomPivot[1] = tattooBitmap.getHeight() / 2;
                transform.mapPoints(zoomPivot);
                imageToViewMatrix.mapPoints(zoomPivot);
                this.zoomMatrix(transform, scaleFactor, zoomPivot[0], zoomPivot[1]);
                invalidate();
            }
        }
    }

    public void setDeleteIcons(Bitmap defIcon, Bitmap pressedIcon) {
        deleteIconBitmap = defIcon;
        deleteIconPressedBitmap = pressedIcon;
    }

    public void setDeleteTattooCallback(DeleteTattooCallback callback) {
        this.deleteTattooCallback = callback;
    }

    public void setTattooBlur(float blur) {
        EffectEditorModel tattoo = getCurrentTattoo();
        // Blur, brightness, contrast and colours need both a current layer and an active bitmap;
        // transparency only needs the layer.
        if (tattoo == null || activeBitmap == null) {
            return;
        }
        tattoo.setBlurRadius(blur);
        invalidate();
        this.saveStateEnabled = false;
    }

    public void setEffectFilter(EffectFilter filter) {
        // The filter colours the base in onDraw and, through filterColorMatrix, every layer drawn
        // by createTattooFilter.
        filterColorMatrix = filterToColorMatrix(filter);
        filterColorFilter = new ColorMatrixColorFilter(filterColorMatrix);
        invalidate();
    }

    public void setFirstMoveTouchCallback(FirstMoveCallback callback) {
        firstMoveCallback = callback;
    }

    public void setFirstMoveTouchLayerSelect(boolean enabled) {
        firstMoveSelect = enabled;
    }

    /**
     * The mode is stored both on the current layer and in editMode, which chooses the touch
     * handler and the mode later layers receive.
     */
    public void setMode(Mode mode) {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo != null) {
            tattoo.setMode(mode);
        }
        editMode = mode;
        invalidate();
    }

    public void setShowEraserPreview(boolean visible) {
        showEraserPreview = visible;
        invalidate();
    }

    public void setTattooBrightness(float brightness) {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo == null || activeBitmap == null) {
            return;
        }
        tattoo.setBrightness(brightness);
        invalidate();
        this.saveStateEnabled = false;
    }

    public void setTattooContrast(float contrast) {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo == null || activeBitmap == null) {
            return;
        }
        tattoo.setContrast(contrast);
        invalidate();
        this.saveStateEnabled = false;
    }

    public void setTattooHeight(float height) {
        this.scaleTattoo(null, Float.valueOf(height));
    }

    public void setTattooColors(int mulColor, int addColor) {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo == null || activeBitmap == null) {
            return;
        }
        tattoo.setColors(mulColor, addColor);
        invalidate();
        this.saveStateEnabled = false;
    }

    public void setTattooTransparency(float transparency) {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo == null) {
            return;
        }
        tattoo.setTransparency(transparency);
        invalidate();
        this.saveStateEnabled = false;
    }

    public void setTattooWidth(float width) {
        this.scaleTattoo(Float.valueOf(width), null);
    }

    /**
     * Only a different list object is taken; the active index is kept and may point past the new
     * list's end.
     */
    public void setTattoos(LinkedList<EffectEditorModel> list) {
        if (tattoos != list) {
            tattoos = list;
            invalidate();
            this.saveStateEnabled = false;
        }
    }

    public void setTattooTouchEnabled(boolean enabled) {
        tattooTouchEnabled = enabled;
        invalidate();
    }

    /**
     * Pops the current layer's last recorded action and hands it this view to apply. Returns false
     * when there is no layer or nothing to undo.
     */
    public boolean undoTattooAction() {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo == null) {
            return false;
        }
        TattooEffect action = tattoo.popAction();
        if (action == null) {
            return false;
        }
        action.applyTo(this);
        return true;
    }

    public void restoreTattooMatrix(PositionEffect snapshot) {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo != null) {
            Mode prevMode = tattoo.getMode();
            tattoo.setMode(Mode.MOVE);
            // The snapshot's matrix is copied into tattooMatrix in place; tattooMatrix must be
            // held whenever a layer is current.
            tattooMatrix.set(snapshot.getMatrix());
            tattoo.setMode(prevMode);
            invalidate();
            this.saveStateEnabled = false;
        }
    }

    /**
     * Requires a current layer.
     */
    public void clearErases() {
        getCurrentTattoo().clearPaths();
        invalidate();
    }

    public void undoErase() {
        EffectEditorModel tattoo = getCurrentTattoo();
        if (tattoo != null) {
            tattoo.undoPath();
            invalidate();
        }
        this.saveStateEnabled = false;
    }

    public void addTattoo(EffectEditorModel tattoo, boolean resetMatrix) {
        // Appended layers are drawn over all others and become active.
        insertTattoo(tattoo, tattoos.size(), resetMatrix);
    }

    /**
     * The replacement is appended, not put at the removed layer's slot: replacing index 0 of three
     * layers leaves the new layer at index 2.
     */
    public EffectEditorModel replaceTattoo(EffectEditorModel tattoo, boolean resetMatrix) {
        EffectEditorModel removed = removeActiveTattoo();
        addTattoo(tattoo, resetMatrix);
        return removed;
    }

    /**
     * Returns the distance in view pixels from the point to the layer's bitmap centre, paired with
     * whether the point lies inside the bitmap. The point goes view to base space, then through
     * the layer's inverse into bitmap pixels for the bounds test. Null means the layer has no
     * usable bitmap or transform.
     */
    protected Pair<Float, Boolean> hitTestTattoo(EffectEditorModel tattoo, float viewX, float viewY) {
        Bitmap bmp = tattoo.getBitmap();
        Matrix transform = tattoo.getTransform();
        if (bmp == null || bmp.isRecycled() || transform == null) {
            return null;
        }
        this.updateViewToImageMatrix();
        viewToImageMatrix.invert(imageToViewMatrix);
        hitTestPoints[0] = viewX;
        hitTestPoints[1] = viewY;
        viewToImageMatrix.mapPoints(hitTestPoints);
        tattoo.getInverseMatrix().mapPoints(hitTestPoints);
        boolean inside = hitTestPoints[0] >= 0.0f && hitTestPoints[0] < bmp.getWidth() && hitTestPoints[1] >= 0.0f && hitTestPoints[1] < bmp.getHeight();
        hitTestPoints[0] = bmp.getWidth() / 2;
        hitTestPoints[1] = bmp.getHeight() / 2;
        transform.mapPoints(hitTestPoints);
        imageToViewMatrix.mapPoints(hitTestPoints);
        float dist = distance(viewX, viewY, hitTestPoints[0], hitTestPoints[1]);
        return new Pair<Float, Boolean>(dist, inside);
    }

    public void insertTattoo(EffectEditorModel tattoo, int index, boolean resetMatrix) {
        placeTattoo(tattoo, index, null, resetMatrix);
    }

    /**
     * Adds the layer at index and makes it active. When resetMatrix is true, the layer keeps its
     * own transform. Otherwise, or without a transform, the layer is given the freshly fitted
     * matrix. Erase regions are optional.
     */
    public void placeTattoo(EffectEditorModel tattoo, int index, EraseRegions eraseRegions, boolean resetMatrix) {
        tattoos.add(index, tattoo);
        tattoo.setMode(editMode);
        Matrix transform = tattoo.getTransform();
        // setImageBitmap clears tattooMatrix and fits a new one to this bitmap, so the fitted
        // matrix is used whenever the layer's own transform is not kept.
        setImageBitmap(tattoo.getBitmap());
        if (transform != null && resetMatrix) {
            tattoo.setTransform(transform);
            tattooMatrix = transform;
        }
        if (tattoo.getTransform() == null || !resetMatrix) {
            tattoo.setTransform(tattooMatrix);
        }
        activeTattooIndex = index;
        // Erase regions are applied in ERASE mode so the circles are read in base-matrix space,
        // and the layer returns to editMode afterwards.
        if (eraseRegions != null && tattoo.getBitmap() != null) {
            tattoo.setMode(Mode.ERASE);
            tattoo.commitPath();
            RectF viewRect = new RectF();
            for (RectF region : eraseRegions.regions) {
                // Region fractions become bitmap pixels; mapRect then gives their axis-aligned
                // bounds under the layer transform.
                viewRect.set(region.left * (float) tattoo.getBitmap().getWidth(), region.top * (float) tattoo.getBitmap().getHeight(), region.right * (float) tattoo.getBitmap().getWidth(), region.bottom * (float) tattoo.getBitmap().getHeight());
                tattoo.getTransform().mapRect(viewRect);
                // A negative inset grows the rectangle. For example, 200 by 20 with insetRatio 0.1
                // grows by 2 on each side to 204 by 24.
                viewRect.inset(-Math.min(viewRect.width(), viewRect.height()) * eraseRegions.insetRatio, -Math.min(viewRect.width(), viewRect.height()) * eraseRegions.insetRatio);
                // Erase the region with a row of circles along its longer side
                float startX = 0.0f;
                float stepX = 0.0f;
                float startY = 0.0f;
                float stepY = 0.0f;
                float radius = 0.0f;
                float iterations = 0.0f;
                // Circles with radius half the short side step along the long side by an eighth of
                // the radius, at least 1. For that 204 by 24 rectangle at left -2: radius 12,
                // start x 10, step 1.5, 120 circles, the last at x 188.5.
                if (viewRect.width() > viewRect.height()) {
                    radius = viewRect.height() / 2.0f;
                    startX = viewRect.left + radius;
                    startY = viewRect.centerY();
                    stepX = Math.max(1.0f, radius / 8.0f);
                    iterations = Math.max(1.0f, (viewRect.width() - radius * 2.0f) / stepX);
                } else {
                    radius = viewRect.width() / 2.0f;
                    startX = viewRect.centerX();
                    startY = viewRect.top + radius;
                    stepY = Math.max(1.0f, radius / 8.0f);
                    iterations = Math.max(1.0f, (viewRect.height() - radius * 2.0f) / stepY);
                }
                for (int i = 0; (float) i < iterations; ++i) {
                    tattoo.addCircle(startX + (float) i * stepX, startY + (float) i * stepY, radius);
                }
            }
            tattoo.setMode(editMode);
        }
        invalidate();
        this.saveStateEnabled = false;
    }
}
