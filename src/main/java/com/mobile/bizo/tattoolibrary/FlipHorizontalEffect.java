/*
 * Undo entry for a horizontal flip that carries no value and serializes as "flipHorizontal=";
 * applying it calls the view's flipHorizontal.
 */
package com.mobile.bizo.tattoolibrary;

public class FlipHorizontalEffect extends TattooEffect {

    @Override
    public int getUndoId() {
        return R.string.effect_undo_horflip;
    }

    @Override
    protected String getKey() {
        return "flipHorizontal";
    }

    @Override
    protected String getValueText() {
        return "";
    }

    @Override
    public void applyTo(EffectView tattooView) {
        tattooView.flipHorizontal();
    }
}
