/*
 * Saves one tattoo's editing state in a SharedPreferences file per slot, named "tattoo" plus the
 * slot index, and reads it back. Single settings are written by setters that commit synchronously
 * and read by getters that throw IllegalArgumentException when the key was never written. Erase
 * strokes are kept as an append-only log under the keys path0, path1 and so on, each a
 * ";"-separated record that replayPaths feeds back into an EffectEditorModel in order. The
 * pathIndex held in memory tracks the last log slot written and starts at -1, so a new instance
 * must replay an existing log before appending to it, or its first append rewrites path0.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class BaseParams {
    private static final String tattooPrefix = "tattoo";
    private static final String nameKey = "name";
    private static final String restoreKeyKey = "restoreKey";
    private static final String isColoredKey = "isColored";
    private static final String matrixKey = "matrix";
    private static final String transparencyKey = "transparency";
    private static final String heightKey = "height";
    private static final String widthKey = "width";
    private static final String mulColorKey = "mulColor";
    private static final String addColorKey = "addColor";
    private static final String contrastKey = "contrast";
    private static final String brightnessKey = "brightness";
    private static final String blurKey = "blur";
    private static final String modeKey = "mode";
    private static final String undoListKey = "undoList";
    private static final String pathKey = "path";
    private static final String undoEraseKey = "undoErase";
    private static final String saveEraseKey = "saveErase";
    private static final String eraseKey = "erase";
    private static final String clearErasesKey = "clearErases";
    private static final String transformAllPathsKey = "transformAllPaths";

    private final Context context;
    private final int slotIndex;

    /**
     * Index of the last path record written; -1 means none. Only appendPath, replayPaths and clear
     * change it.
     */
    private int pathIndex = -1;

    /**
     * Scratch buffer reused by every matrixToString call; a Matrix always fills exactly 9 values.
     */
    private float[] matrixValues = new float[9];

    public BaseParams(Context context, int slotIndex) {
        this.context = context;
        this.slotIndex = slotIndex;
    }

    /**
     * Makes each getter that calls it throw for a key that was never written, so the default
     * values those getters pass to SharedPreferences are never returned.
     */
    private void requireKey(String key) {
        if (!getPrefs().contains(key)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Writes the record under the next path key with apply, which queues the write without
     * waiting, so the result is always true whether or not it reaches disk.
     */
    private boolean appendPath(String data) {
        pathIndex++;
        getPrefs().edit().putString(pathKey + pathIndex, data).apply();
        return true;
    }

    /**
     * Wipes the files of slots 0 through 14 without needing an instance; a slot index of 15 or
     * more is not cleared here.
     */
    public static void clearAll(Context context) {
        for (int i = 0; i < 15; i++) {
            context.getSharedPreferences(tattooPrefix + i, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        }
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(tattooPrefix + slotIndex,
                Context.MODE_PRIVATE);
    }

    /**
     * Joins the 9 matrix values with commas, so the identity matrix becomes
     * "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0"; a null matrix gives null.
     */
    private String matrixToString(Matrix matrix) {
        if (matrix == null) {
            return null;
        }
        matrix.getValues(matrixValues);
        StringBuilder sb = new StringBuilder();
        for (float i : matrixValues) {
            sb.append(i).append(",");
        }
        // Removes the trailing comma the loop leaves after the last value.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Reverses matrixToString: null stays null, and each comma field otherwise goes through
     * Float.parseFloat, which throws NumberFormatException on a malformed field.
     */
    private Matrix stringToMatrix(String data) {
        Matrix m = null;
        if (data != null) {
            String[] matrixElements = data.split(",");
            float[] matrixValues = new float[matrixElements.length];
            for (int i = 0; i < matrixElements.length; i++) {
                matrixValues[i] = Float.parseFloat(matrixElements[i]);
            }
            m = new Matrix();
            m.setValues(matrixValues);
        }
        return m;
    }

    /**
     * Setters each write one key and commit synchronously, returning whether the write succeeded;
     * storing a null matrix makes getMatrix return null.
     */
    public boolean setMatrix(Matrix matrix) {
        return getPrefs().edit()
                .putString(matrixKey, matrixToString(matrix))
                .commit();
    }

    /**
     * Stores the mode by its numeric id, and getMode maps it back through Mode.fromId.
     */
    public boolean setMode(EffectFragment.Mode mode) {
        return getPrefs().edit()
                .putInt(modeKey, mode.getId())
                .commit();
    }

    public boolean setMulColor(int mulColor) {
        return getPrefs().edit()
                .putInt(mulColorKey, mulColor)
                .commit();
    }

    public boolean addClearErases() {
        return appendPath(clearErasesKey);
    }

    /**
     * Locale.US keeps the decimal separator a dot so it cannot clash with the commas; x=1.5, y=2,
     * r=3 gives "erase;1.500000,2.000000,3.000000".
     */
    public boolean addErase(float x, float y, float r) {
        return appendPath(String.format(Locale.US, "%s;%f,%f,%f", eraseKey, x, y, r));
    }

    public boolean addSaveErase() {
        return appendPath(saveEraseKey);
    }

    /**
     * The record is "transformAllPaths;" plus the matrixToString form, which replayPaths turns
     * back into a Matrix with stringToMatrix.
     */
    public boolean addTransformAllPaths(Matrix matrix) {
        return appendPath(String.format(Locale.US, "%s;%s", transformAllPathsKey, matrixToString(matrix)));
    }

    public boolean addUndoErase() {
        return appendPath(undoEraseKey);
    }

    public boolean setRestoreKey(String restoreKey) {
        return getPrefs().edit()
                .putString(restoreKeyKey, restoreKey)
                .commit();
    }

    public boolean setColored(boolean isColored) {
        return getPrefs().edit()
                .putBoolean(isColoredKey, isColored)
                .commit();
    }

    public boolean setName(String name) {
        return getPrefs().edit()
                .putString(nameKey, name)
                .commit();
    }

    public boolean setTransparency(float transparency) {
        return getPrefs().edit()
                .putFloat(transparencyKey, transparency)
                .commit();
    }

    /**
     * Stores the whole list as one TattooPropertyCodec string, which getUndoList parses back.
     */
    public boolean setUndoList(List<TattooEffect> undoList) {
        return getPrefs().edit()
                .putString(undoListKey, TattooPropertyCodec.serializeProperties(undoList))
                .commit();
    }

    public boolean setWidth(float width) {
        return getPrefs().edit()
                .putFloat(widthKey, width)
                .commit();
    }

    /**
     * Removes every key of this slot, path records included, and queues the change with apply.
     */
    public void clear() {
        getPrefs().edit().clear().apply();
        // The log is empty again, so the next append writes path0.
        pathIndex = -1;
    }

    public int getAddColor() throws IllegalArgumentException {
        requireKey(addColorKey);
        return getPrefs().getInt(addColorKey, Color.BLACK);
    }

    public float getBlur() throws IllegalArgumentException {
        requireKey(blurKey);
        return getPrefs().getFloat(blurKey, 0.01f);
    }

    public float getBrightness() throws IllegalArgumentException {
        requireKey(brightnessKey);
        return getPrefs().getFloat(brightnessKey, 0f);
    }

    public float getContrast() throws IllegalArgumentException {
        requireKey(contrastKey);
        return getPrefs().getFloat(contrastKey, 1f);
    }

    public float getHeight() throws IllegalArgumentException {
        requireKey(heightKey);
        return getPrefs().getFloat(heightKey, 1f);
    }

    /**
     * Unlike the other getters it does not require the key; it returns null when no matrix was
     * stored.
     */
    public Matrix getMatrix() {
        String data = getPrefs().getString(matrixKey, null);
        return stringToMatrix(data);
    }

    public EffectFragment.Mode getMode() throws IllegalArgumentException {
        requireKey(modeKey);
        return EffectFragment.Mode.fromId(getPrefs().getInt(modeKey, -1));
    }

    public int getMulColor() throws IllegalArgumentException {
        requireKey(mulColorKey);
        return getPrefs().getInt(mulColorKey, Color.WHITE);
    }

    /**
     * Reads path0, path1 and so on, stopping at the first missing index, so a gap hides every
     * later record. Each record splits at ";" into a type and an optional payload. Erase payloads
     * become addCircle(x, y, r), and a record of unknown type is skipped but still counted.
     */
    public void replayPaths(EffectEditorModel editorModel) {
        int i = 0;

        String data = getPrefs().getString(pathKey + i, null);
        while (data != null) {
            String[] split = data.split(";");
            String type = split[0];
            if (type.equals(eraseKey)) {
                String[] pathParams = split[1].split(",");
                editorModel.addCircle(
                        Float.parseFloat(pathParams[0]),
                        Float.parseFloat(pathParams[1]),
                        Float.parseFloat(pathParams[2]));
            } else if (type.equals(undoEraseKey)) {
                editorModel.undoPath();
            } else if (type.equals(saveEraseKey)) {
                editorModel.commitPath();
            } else if (type.equals(clearErasesKey)) {
                editorModel.clearPaths();
            } else if (type.equals(transformAllPathsKey)) {
                editorModel.transformPaths(stringToMatrix(split[1]));
            }

            i++;
            data = getPrefs().getString(pathKey + i, null);
        }
        // Leaves pathIndex on the last record found, or -1 for an empty log, so later appends
        // continue the sequence: with path0 to path2 present, i ends at 3, pathIndex becomes 2 and
        // the next append writes path3.
        pathIndex = i - 1;
    }

    public boolean isColored() throws IllegalArgumentException {
        requireKey(isColoredKey);
        return getPrefs().getBoolean(isColoredKey, false);
    }

    public String getName() throws IllegalArgumentException {
        requireKey(nameKey);
        return getPrefs().getString(nameKey, null);
    }

    public String getRestoreKey() throws IllegalArgumentException {
        requireKey(restoreKeyKey);
        return getPrefs().getString(restoreKeyKey, null);
    }

    public float getTransparency() throws IllegalArgumentException {
        requireKey(transparencyKey);
        return getPrefs().getFloat(transparencyKey, 0.8f);
    }

    public LinkedList<TattooEffect> getUndoList() throws IllegalArgumentException {
        requireKey(undoListKey);
        // Because requireKey passed, the "" default is never used; a stored empty string parses to
        // an empty list.
        return TattooPropertyCodec.parseProperties(getPrefs().getString(undoListKey, ""));
    }

    public float getWidth() throws IllegalArgumentException {
        requireKey(widthKey);
        return getPrefs().getFloat(widthKey, 1f);
    }

    public boolean setAddColor(int addColor) {
        return getPrefs().edit()
                .putInt(addColorKey, addColor)
                .commit();
    }

    public boolean setBlur(float blur) {
        return getPrefs().edit()
                .putFloat(blurKey, blur)
                .commit();
    }

    public boolean setBrightness(float brightness) {
        return getPrefs().edit()
                .putFloat(brightnessKey, brightness)
                .commit();
    }

    public boolean setContrast(float contrast) {
        return getPrefs().edit()
                .putFloat(contrastKey, contrast)
                .commit();
    }

    public boolean setHeight(float height) {
        return getPrefs().edit()
                .putFloat(heightKey, height)
                .commit();
    }
}
