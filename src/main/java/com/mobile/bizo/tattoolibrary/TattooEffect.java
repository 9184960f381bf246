/*
 * Base for undoable tattoo edits, each storing one value and serializing as "key=value" text.
 * Subclasses supply the key, the value text, an undo label id and applyTo, which pushes the value
 * into an EffectView. serialize joins key and value, and keyOf reads the key back so a caller can
 * choose the matching subclass. That subclass's String constructor then calls stripKey and a parse
 * helper to restore the value.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

public abstract class TattooEffect {
    
	public static final String SEPARATOR = "=";

    public abstract int getUndoId();
    protected abstract String getKey();
    protected abstract String getValueText();

    public abstract void applyTo(EffectView tattooView);

    protected String formatInt(int val) {
        return String.valueOf(val);
    }

    protected String formatFloat(float val) {
        return String.valueOf(val);
    }

    /**
     * Lists the nine values in getValues order, joined by commas, e.g.
     * "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0" for the identity matrix; the trailing comma is
     * removed.
     */
    protected String matrixToString(Matrix matrix) {
        if (matrix == null) {
            return null;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            sb.append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    protected int parseIntValue(String val) {
        return Integer.parseInt(val);
    }

    protected float parseFloatValue(String val) {
        return Float.parseFloat(val);
    }

    /**
     * Reverses matrixToString: null input gives a null matrix, and a non-numeric entry throws
     * NumberFormatException.
     */
    protected Matrix parseMatrix(String matrixStr) {
        float[] values;
        int idx;
        Matrix matrix = null;
        if (matrixStr != null) {
            String[] valuesStr = matrixStr.split(",");
            values = new float[valuesStr.length];
            idx = 0;
            for (String valueStr : valuesStr) {
                values[idx++] = Float.parseFloat(valueStr);
            }
            matrix = new Matrix();
            matrix.setValues(values);
        }

        return matrix;
    }
    
    public TattooEffect() {}
    
    /**
     * Does no parsing itself; each subclass parses its value after this returns.
     */
    public TattooEffect(String serialized) throws IllegalArgumentException {}
    
    public static String keyOf(String serialized) throws IllegalArgumentException {
    	if(!serialized.contains(SEPARATOR)) {
    		throw new IllegalArgumentException("Wrong savedInstance");
    	}
    	
    	// Splitting with a limit of 2 keeps any later "=" in the value, e.g. "position=a=b" gives
    	// the key "position".
    	return serialized.split(SEPARATOR, 2)[0];
    }
    
    protected String stripKey(String serialized) throws IllegalArgumentException {
    	// Rejects text meant for another effect, e.g. "height=2.0" passed to a ContrastEffect.
    	if(!serialized.startsWith(getKey() + SEPARATOR)) {
    		throw new IllegalArgumentException("Wrong savedInstance");
    	}
    	
    	return serialized.split(SEPARATOR, 2)[1];
    }
    
    public String serialize() {
    	return getKey() + SEPARATOR + getValueText();
    }
}
