/*
 * Undo entry holding a full transformation Matrix. It serializes as "position=" followed by the
 * matrix's nine values separated by commas, and applying it hands the whole effect to the view's
 * restoreTattooMatrix.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

public class PositionEffect extends TattooEffect {

    private Matrix matrix;

    public PositionEffect(Matrix matrix) {
        this.matrix = matrix;
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_position;
    }

    @Override
    protected String getKey() {
        return "position";
    }

    @Override
    protected String getValueText() {
        return matrixToString(matrix);
    }

    @Override
    public void applyTo(EffectView tattooView) {
        tattooView.restoreTattooMatrix(this);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Parses text such as the identity "position=1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0"; a
     * non-numeric entry throws NumberFormatException, which is an IllegalArgumentException.
     */
    public PositionEffect(String serialized) throws IllegalArgumentException {
        super(serialized);
        matrix = parseMatrix(stripKey(serialized));
    }

}
