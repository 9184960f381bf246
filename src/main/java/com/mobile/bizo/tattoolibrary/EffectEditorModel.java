/*
 * Holds the editing state of one placed picture, identified by an id, and mirrors it into a
 * BaseParams store so the constructor taking only an id can rebuild it. The picture is found again
 * through a saved key with an asset=, file= or resource= prefix, which keyOf writes and
 * restoreFromKey parses. Setters update a field and then the store, undo steps are TattooEffect
 * objects in a capped list, and erase strokes are Paths whose last entry is the one being drawn.
 * Blur runs through RenderScript, and recycleAll frees the bitmaps and RenderScript objects at the
 * end.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Editor state for one effect id: picture, transform, colour and blur values, erase paths and the
 * undo list. Each setter mirrors its value into the store only while writeToStore is true.
 */
public class EffectEditorModel {

    /**
     * These prefixes tie keyOf to restoreFromKey, so a key written by one must parse in the other.
     * For example, resource=123 restores resource id 123.
     */
    private static final String ASSET_KEY_PREFIX = "asset=";
    private static final String FILE_KEY_PREFIX = "file=";
    private static final String RESOURCE_KEY_PREFIX = "resource=";

    public static final float DEFAULT_TRANSPARENCY = 0.80f;
    public static final float DEFAULT_WIDTH = 1.0f;

    public static final int DEFAULT_MUL_COLOR = Color.WHITE;
    public static final int DEFAULT_ADD_COLOR = Color.BLACK;
    public static final float DEFAULT_HEIGHT = 1.0f;
    public static final float DEFAULT_BRIGHTNESS = 0.0f;
    public static final float DEFAULT_BLUR_RADIUS = 0.01f;

    /**
     * commitPath and pushAction trim before they add, so each list can hold one entry more than
     * its cap.
     */
    public static final int DEFAULT_MAX_PATHS = 50;
    public static final int DEFAULT_MAX_ACTIONS = 50;

    /**
     * Smallest change in radius that starts a new blur pass. blurBitmap ignores smaller changes.
     */
    public static final float BLUR_THRESHOLD = 0.3f;

    private int id;
    private String key;

    /**
     * Null until a caller sets one. setMode only moves the erase paths when it is non-null.
     */
    private Matrix transform;

    private float transparency;
    private float height;
    private float width;

    private float brightness;
    private float contrast;
    private int mulColor;
    private int addColor;
    private float blurRadius;

    /**
     * Undo steps, oldest first. popAction and getLastAction work from the end.
     */
    private LinkedList<TattooEffect> actions = new LinkedList<TattooEffect>();

    private Bitmap originalBitmap;
    /**
     * Prefixed locator of the picture. It is written to the store so the id-only constructor can
     * load the picture again.
     */
    private String savedKey;
    /**
     * False while the restoring constructor reads the store, so model calls made during the replay
     * do not write anything back.
     */
    private boolean writeToStore = true;
    private boolean colored;
    private boolean restoring;
    /**
     * True means the bitmap is recycled directly on release. False means it is handed back to the
     * tattoo cache pool.
     */
    private boolean bitmapOwned;
    private Context context;

    private BaseParams store;

    private LinkedList<Path> paths = new LinkedList<>();
    private EffectFragment.Mode mode = EffectFragment.Mode.MOVE;

    /**
     * Unblurred copy used as the blur input, so each pass starts from clean pixels rather than
     * from an already blurred result.
     */
    private Bitmap blurredBitmap;
    private ScriptIntrinsicBlur blurScript;
    private RenderScript renderScript;
    private Allocation inputAllocation, outputAllocation;

    /**
     * Reused by getInverseMatrix, so a returned matrix changes on the next call.
     */
    private Matrix inverseMatrix = new Matrix();

    /**
     * Rebuilds state from the store for this id. writeToStore stays false until the end, and fields
     * are assigned directly, so nothing is written back while reading. Throws
     * IllegalArgumentException for an unknown key prefix or a bitmap that did not load.
     */
    public EffectEditorModel(Context context, int id) throws IllegalArgumentException {
        writeToStore = false;
        this.context = context;
        this.id = id;

        store = new BaseParams(context, id);

        key = store.getName();
        savedKey = store.getRestoreKey();
        // Sets originalBitmap and bitmapOwned. An unknown prefix throws here, before the null
        // check below.
        restoreFromKey(context, savedKey);
        if(originalBitmap == null) {
            throw new IllegalArgumentException("Bitmap cannot be restored, probably id is incorrect");
        }
        colored = store.isColored();

        // Erase paths are rebuilt by replaying the stored steps into this model while writeToStore
        // is still false.
        store.replayPaths(this);

        transform = store.getMatrix();
        transparency = store.getTransparency();
        height = store.getHeight();
        width = store.getWidth();

        mulColor = store.getMulColor();
        addColor = store.getAddColor();
        contrast = store.getContrast();
        brightness = store.getBrightness();
        blurRadius = store.getBlur();
        // Blurs only if the stored radius is more than 0.3 away from 0.01. A stored 0.2
        // (difference 0.19) leaves the picture sharp, and 0.5 (difference 0.49) blurs it. The
        // context has to be set before this runs, which happens above.
        blurBitmap(blurRadius, 0.01f);

        mode = store.getMode();

        // The stored undo list replaces the empty one. writeToStore is turned back on only after
        // every field is in place.
        actions = store.getUndoList();
        writeToStore = true;
    }

    public EffectEditorModel(Context context, int id, TattooItem picture) {
        // keyOf throws IllegalArgumentException for a picture type that has no key prefix.
        this(context, id, picture.getPath(), picture.getBitmap(), keyOf(picture), picture.isInternal(), picture.ownsBitmap());
    }

    public EffectEditorModel(Context context, int id, String key, Bitmap originalBitmap, String savedKey, boolean colored, boolean bitmapOwned) {
        this.context = context;
        this.id = id;
        this.key = key;
        this.originalBitmap = originalBitmap;
        this.savedKey = savedKey;
        this.colored = colored;
        this.bitmapOwned = bitmapOwned;

        store = new BaseParams(context, id);

        // A new model takes the defaults, and the store for this id is cleared down to the key,
        // restore key and colour flag.
        resetDefaults();
    }

    public boolean isRestoring() {
        return restoring;
    }

    public boolean isBitmapOwned() {
        return bitmapOwned;
    }

    public boolean hasMultiplePaths() {
        return paths.size() > 1;
    }

    public void reset() {
        resetDefaults();
    }

    /**
     * The store is cleared before savedKey, key and colored are written back, so only those three
     * survive a reset. The undo list restarts with a single add step.
     */
    protected void resetDefaults() {
        transform = null;
        transparency = DEFAULT_TRANSPARENCY;
        height = DEFAULT_HEIGHT;
        width = DEFAULT_WIDTH;
        paths.clear();

        mulColor = DEFAULT_MUL_COLOR;
        addColor = DEFAULT_ADD_COLOR;
        contrast = 1.0f;
        brightness = DEFAULT_BRIGHTNESS;
        blurRadius = DEFAULT_BLUR_RADIUS;

        actions.clear();
        pushAddAction();

        store.clear();
        store.setRestoreKey(savedKey);
        store.setName(key);
        store.setColored(colored);
    }

    /**
     * Rewrites every value through its setter, and each setter writes only while writeToStore is
     * true. setBlurRadius receives the current radius, so the difference is 0 and no blur runs.
     */
    public void saveState() {
        // Update store with current model values

        store.setRestoreKey(savedKey);

        setTransform(transform);
        setTransparency(transparency);
        setHeight(height);
        setWidth(width);

        setColors(mulColor, addColor);
        setContrast(contrast);
        setBrightness(brightness);
        setBlurRadius(blurRadius);

        store.setMode(mode);

        store.setUndoList(actions);
    }

    public void setPicture(TattooItem picture, boolean resetPaths) {
        restoring = true;

        // Frees the old bitmap and RenderScript objects but keeps the context, which the blur at
        // the end still needs.
        releaseResources(false);

        // resetPaths drops every erase stroke and its undo steps and clears the store. Afterwards
        // the store holds only the key, restore key and colour flag written below, and the other
        // values return only on a later saveState.
        if(resetPaths) {
            paths.clear();

            // Clean erase actions
            for(Iterator<TattooEffect> iterator = actions.iterator(); iterator.hasNext(); ) {
                TattooEffect action = iterator.next();
                if(action instanceof EraseEffect) {
                    iterator.remove();
                }
            }
            store.clear();
        }

        key = picture.getPath();
        store.setName(key);

        originalBitmap = picture.getBitmap();
        bitmapOwned = picture.ownsBitmap();

        savedKey = keyOf(picture);
        store.setRestoreKey(savedKey);

        colored = picture.isInternal();
        store.setColored(colored);

        // Re-blurs the new picture when the current radius is more than 0.3 from 0.01. For
        // example, a radius of 5 blurs it and 0.2 leaves it sharp.
        blurBitmap(blurRadius, 0.01f);
    }

    /**
     * Builds a temporary picture for the prefix, loads it through TattooLoadTask, then takes its
     * bitmap and ownership flag. A failed load shows up to the caller as a null bitmap.
     */
    protected void restoreFromKey(Context context, String key) {
        if(key.startsWith(ASSET_KEY_PREFIX)) {
            String assetPath = key.substring(ASSET_KEY_PREFIX.length());
            TattooItem item = new AssetPicture(context.getAssets(), assetPath, "dummyName", true, 0, false, false);

            restorePicture(context, item);

            originalBitmap = item.getBitmap();
            bitmapOwned = item.ownsBitmap();
        } else if(key.startsWith(FILE_KEY_PREFIX)) {
            File f = new File(key.substring(FILE_KEY_PREFIX.length()));
            TattooItem item = new FilePicture(f, "dummyName", true, 0, false, false);

            restorePicture(context, item);

            originalBitmap = item.getBitmap();
            bitmapOwned = item.ownsBitmap();
        } else if(key.startsWith(RESOURCE_KEY_PREFIX)) {
            // A non-numeric id makes parseInt throw NumberFormatException, which is an
            // IllegalArgumentException.
            int resId = Integer.parseInt(key.substring(RESOURCE_KEY_PREFIX.length()));
            TattooItem item = new ResourcePicture(resId, "dummyName", true, 0, false, false);

            restorePicture(context, item);

            originalBitmap = item.getBitmap();
            bitmapOwned = item.ownsBitmap();
        } else {
            throw new IllegalArgumentException("This restoreKey is not supported");
        }
    }

    protected boolean restorePicture(Context context, TattooItem item) {
        return TattooLoadTask.loadTattoo(context, item);
    }

    /**
     * Owned bitmaps are recycled, and shared ones go back to the pool. Each RenderScript object is
     * destroyed on its own, with errors swallowed so the rest are still released. The store is
     * cleared only when asked to and writeToStore is on.
     */
    private void releaseResources(boolean finalRelease) {
        // setPicture releases with false and still blurs the new picture with the context.
        if(finalRelease) {
            context = null;
        }

        if(originalBitmap != null) {
            if(bitmapOwned) {
                originalBitmap.recycle();
            } else {
                // Give the bitmap back to the shared pool
                MainActivity.getTattooCache().recyclePoolItem(originalBitmap);
            }
        }

        // The blur copy is always created here, so it is always recycled here.
        if(blurredBitmap != null) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }

        if(renderScript != null) {
            try {
                renderScript.destroy();
            } catch (Throwable t) {
                // ignore
            }

            renderScript = null;
        }

        if(inputAllocation != null) {
            try {
                inputAllocation.destroy();
            } catch (Throwable t) {
                // ignore
            }

            inputAllocation = null;
        }

        if(outputAllocation != null) {
            try {
                outputAllocation.destroy();
            } catch (Throwable t) {
                // ignore
            }

            outputAllocation = null;
        }

        if(blurScript != null) {
            try {
                blurScript.destroy();
            } catch (Throwable t) {
                // ignore
            }

            blurScript = null;
        }

        // recycleAll passes true and setPicture passes false, so only recycleAll can clear the
        // store.
        if(finalRelease && writeToStore) {
            store.clear();
        }
    }

    public boolean isColored() {
        return colored;
    }

    /**
     * Builds the restore key as the prefix followed by the asset path, the absolute file path or
     * the resource id. Any other picture type throws.
     */
    public static String keyOf(TattooItem tattooItem) {
        if(tattooItem instanceof AssetPicture) {
            AssetPicture a = (AssetPicture)tattooItem;
            return new StringBuilder(ASSET_KEY_PREFIX).append(a.getAssetPath()).toString();
        } else if(tattooItem instanceof FilePicture) {
            FilePicture f = (FilePicture)tattooItem;
            return new StringBuilder(FILE_KEY_PREFIX).append(f.getFile().getAbsolutePath()).toString();
        } else if(tattooItem instanceof ResourcePicture) {
            ResourcePicture f = (ResourcePicture)tattooItem;
            return new StringBuilder(RESOURCE_KEY_PREFIX).append(f.getResourceId()).toString();
        } else {
            throw new IllegalArgumentException("This subclass of AbstractPicture is not supported");
        }
    }

    public Bitmap getBitmap() {
        return originalBitmap;
    }

    public boolean hasActions() {
        return !actions.isEmpty();
    }

    /**
     * Final release: drops the context, frees both bitmaps and the RenderScript objects, and
     * clears this id's store while writeToStore is on.
     */
    public void recycleAll() {
        releaseResources(true);
    }

    public TattooEffect getLastAction() {
        if(hasActions()) {
            return actions.peekLast();
        } else {
            return null;
        }
    }

    public void pushAddAction() {
        pushAction(new AddEffectAction());
    }

    public void pushBlurAction() {
        pushAction(new BlurEffect(blurRadius));
    }

    public void pushBrightnessAction() {
        pushAction(new BrightnessEffect(brightness));
    }

    public void pushColorAction() {
        pushAction(new ColorEffect(mulColor, addColor));
    }

    public void pushContrastAction() {
        pushAction(new ContrastEffect(contrast));
    }

    public void pushFlipHorizontalAction() {
        pushAction(new FlipHorizontalEffect());
    }

    public void pushFlipVerticalAction() {
        pushAction(new FlipVerticalEffect());
    }

    public void pushHeightAction() {
        pushAction(new HeightEffect(height));
    }

    /**
     * Copies the transform so that later edits to it do not change the recorded step.
     */
    public void pushTransformAction() {
        pushAction(new PositionEffect(new Matrix(transform)));
    }

    public void pushTransparencyAction() {
        pushAction(new TransparencyProperty(transparency));
    }

    public void pushWidthAction() {
        pushAction(new WidthProperty(width));
    }

    /**
     * Returns null when the undo list is empty, otherwise the localised label of the newest step.
     */
    public String getLastActionName(Context context) {
        return actions.isEmpty() ? null : context.getString(actions.getLast().getUndoId());
    }

    public TattooEffect popAction() {
        if(hasActions()) {
            return actions.removeLast();
        } else {
            return null;
        }
    }

    public float getTransparency() {
        return transparency;
    }

    public Matrix getTransform() {
        return transform;
    }

    public void setTransform(Matrix transform) {
        this.transform = transform;

        if(writeToStore) {
            store.setMatrix(transform);
        }
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;

        if(writeToStore) {
            store.setContrast(contrast);
        }
    }

    public int getMulColor() {
        return mulColor;
    }

    public EffectFragment.Mode getMode() {
        return mode;
    }

    public void setMode(EffectFragment.Mode mode) {
        if(transform != null) {
            // Moving into erase mode maps the paths with the transform, leaving it maps them back
            Matrix pathTransform = transform;
            // Only MOVE to ERASE, which uses the transform, and ERASE to MOVE, which uses its
            // inverse, move the paths. Any other pair passes null and changes nothing; for
            // example, ERASE to ERASE leaves the paths as they are.
            if(!(this.mode == EffectFragment.Mode.MOVE && mode == EffectFragment.Mode.ERASE)) {
                if(this.mode == EffectFragment.Mode.ERASE && mode == EffectFragment.Mode.MOVE) {
                    pathTransform = getInverseMatrix();
                } else {
                    pathTransform = null;
                }
            }

            transformPaths(pathTransform);
        }

        this.mode = mode;

        if(writeToStore) {
            store.setMode(mode);
        }
    }

    /**
     * The cap is applied before adding. With 50 paths none is dropped and the list grows to 51;
     * from 51, one is dropped and it stays at 51. The erase step goes straight onto the undo list
     * and bypasses the pushAction cap.
     */
    public void commitPath() {
        // Clamp the paths
        while(paths.size() > DEFAULT_MAX_PATHS) {
            paths.removeFirst();
        }

        // A copy of the current path is appended and becomes the new current path. Further strokes
        // extend the copy, while the earlier entry stays as the state that undoPath returns to.
        paths.addLast(new Path(getCurrentPath()));
        actions.add(new EraseEffect());

        if(writeToStore) {
            store.addSaveErase();
        }
    }

    public void clearPaths() {
        // Takes a snapshot first so undoPath can bring the strokes back, then empties the new
        // current path.
        commitPath();

        getCurrentPath().reset();

        if(writeToStore) {
            store.addClearErases();
        }
    }

    public void undoPath() {
        // Do not remove the default path
        if(hasMultiplePaths()) {
            paths.removeLast();
        }

        if(writeToStore) {
            store.addUndoErase();
        }
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;

        if(writeToStore) {
            store.setTransparency(transparency);
        }
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;

        if(writeToStore) {
            store.setHeight(height);
        }
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;

        if(writeToStore) {
            store.setWidth(width);
        }
    }

    public void setColors(int mulColor, int addColor) {
        this.mulColor = mulColor;
        this.addColor = addColor;

        if(writeToStore) {
            store.setMulColor(mulColor);
            store.setAddColor(addColor);
        }
    }

    public int getAddColor() {
        return addColor;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;

        if(writeToStore) {
            store.setBrightness(brightness);
        }
    }

    public float getBrightness() {
        return brightness;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    /**
     * The field changes only when blurBitmap runs, that is when the new radius is more than 0.3
     * from the current one: from 0.01, a new radius of 0.2 is ignored and 0.5 blurs. The store
     * receives the requested radius in both cases.
     */
    public void setBlurRadius(float blurRadius) {
        if(blurBitmap(blurRadius, this.blurRadius)) {
            this.blurRadius = blurRadius;
        }

        if(writeToStore) {
            store.setBlur(blurRadius);
        }
    }

    /**
     * Creates the first path on demand, so the list is never empty after this call.
     */
    public Path getCurrentPath() {
        if(paths.isEmpty()) {
            paths.addLast(new Path());
        }

        return paths.getLast();
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSavedKey() {
        return savedKey;
    }

    /**
     * Returns whether the radius differed from the threshold by more than BLUR_THRESHOLD. It still
     * returns true when the RenderScript pass failed and was only logged.
     */
    private boolean blurBitmap(float blurRadius, float threshold) {
        if(Math.abs(blurRadius - threshold) > BLUR_THRESHOLD) {

            if(blurredBitmap == null) {
                // A bitmap whose config is unknown is copied as ARGB_8888. The mutable copy is
                // made once and reused until a release.
                Bitmap.Config previewConfig = originalBitmap.getConfig() != null ? originalBitmap.getConfig() : Bitmap.Config.ARGB_8888;
                blurredBitmap = originalBitmap.copy(previewConfig, true);
            }

            if(blurredBitmap != null) {
                try {
                    // RenderScript, both allocations and the blur script are built once and bound
                    // to the copy, and releaseResources frees them.
                    if (blurredBitmap != null && renderScript == null) {
                        renderScript = RenderScript.create(context);
                        inputAllocation = Allocation.createFromBitmap(renderScript, blurredBitmap);
                        outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());

                        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                        blurScript.setInput(inputAllocation);
                    }

                    // ScriptIntrinsicBlur accepts radii greater than 0 and at most 25. Outside
                    // that range it throws RSIllegalArgumentException, an RSRuntimeException,
                    // which is caught and logged below.
                    blurScript.setRadius(blurRadius);
                    blurScript.forEach(outputAllocation);
                    // The blurred pixels overwrite the original bitmap, while the copy stays
                    // unblurred as the input for the next pass.
                    outputAllocation.copyTo(originalBitmap);
                } catch (RSRuntimeException re) {
                    Log.e("TattooLoadTask", "Blur failed", re);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * A null matrix does nothing and records nothing.
     */
    public void transformPaths(Matrix matrix) {
        if(matrix != null) {
            for (Path erasePath : paths) {
                erasePath.transform(matrix);
            }

            if(writeToStore) {
                store.addTransformAllPaths(matrix);
            }
        }

    }

    /**
     * Adds a clockwise erase circle to the current path and records its centre and radius in the
     * store.
     */
    public void addCircle(float x, float y, float radius) {
        getCurrentPath().addCircle(x, y, radius, Path.Direction.CW);

        if(writeToStore) {
            store.addErase(x, y, radius);
        }
    }

    /**
     * Needs a non-null transform, which setMode checks before calling. For a non-invertible
     * transform, invert leaves inverseMatrix unchanged, so the previous result is returned.
     */
    protected Matrix getInverseMatrix() {
        transform.invert(inverseMatrix);
        return inverseMatrix;
    }


    /**
     * Trims the oldest steps before appending. With 50 steps the list grows to 51, and after that
     * it stays at 51.
     */
    protected void pushAction(TattooEffect action) {
        while(actions.size() > DEFAULT_MAX_ACTIONS) {
            actions.removeFirst();
        }

        actions.addLast(action);
    }

}
