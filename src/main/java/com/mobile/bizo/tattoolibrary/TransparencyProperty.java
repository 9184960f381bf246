/*
 * An undoable effect holding one transparency float: the string constructor reads it from a
 * serialized transparency entry, getValueText writes it back, and applyTo passes it to the
 * EffectView.
 */
package com.mobile.bizo.tattoolibrary;

public class TransparencyProperty extends TattooEffect {
    private float transparency;

    public TransparencyProperty(float transparency) {
        this.transparency = transparency;
    }

    public TransparencyProperty(String prop) throws IllegalArgumentException {
        super(prop);
        // stripKey removes the key so that only the value text is parsed.
        this.transparency = parseFloatValue(stripKey(prop));
    }

    @Override
    protected String getKey() {
        return TattooPropertyCodec.transparencyKey;
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_transparency;
    }

    @Override
    protected String getValueText() {
        return formatFloat(transparency);
    }

    @Override
    public void applyTo(EffectView editor) {
        editor.setTattooTransparency(getTransparency());
    }

    public float getTransparency() {
        return transparency;
    }
}
