/*
 * Undo entry for an erase step that carries no value and serializes as "erase="; applying it calls
 * undoErase on the view.
 */
package com.mobile.bizo.tattoolibrary;

public class EraseEffect extends TattooEffect {

    @Override
    public int getUndoId() {
        return R.string.effect_undo_erase;
    }

    @Override
    protected String getKey() {
        return "erase";
    }

    @Override
    protected String getValueText() {
        return "";
    }

    @Override
    public void applyTo(EffectView tattooView) {
        tattooView.undoErase();
    }
}
