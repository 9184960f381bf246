/*
 * Undo entry for a vertical flip that carries no value and serializes as "flipVertical="; applying
 * it calls the view's flipVertical.
 */
package com.mobile.bizo.tattoolibrary;

public class FlipVerticalEffect extends TattooEffect {

    @Override
    public int getUndoId() {
        return R.string.effect_undo_verflip;
    }

    @Override
    protected String getKey() {
        return "flipVertical";
    }

    @Override
    protected String getValueText() {
        return "";
    }

    @Override
    public void applyTo(EffectView tattooView) {
        tattooView.flipVertical();
    }
}
