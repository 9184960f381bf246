/*
 * Undo-list entry that records a picture being added. It carries no value, and applying it only
 * tells the view that editing has finished.
 */
package com.mobile.bizo.tattoolibrary;

public class AddEffectAction extends TattooEffect {

    public AddEffectAction() {
    }

    public AddEffectAction(String value) throws IllegalArgumentException {
        super(value);
    }

    @Override
    protected String getKey() {
        return "add";
    }

    @Override
    protected String getValueText() {
        return "";
    }

    @Override
    public void applyTo(EffectView view) {
        view.notifyFinishedEditing();
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_add;
    }
}
