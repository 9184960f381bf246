/*
 * An undoable effect holding one width float: the string constructor reads it from a serialized
 * width entry, getValueText writes it back, and applyTo passes it to the EffectView.
 */
package com.mobile.bizo.tattoolibrary;

public class WidthProperty extends TattooEffect {
    private float width;

    public WidthProperty(float width) {
        this.width = width;
    }

    public WidthProperty(String prop) throws IllegalArgumentException {
        super(prop);
        // stripKey removes the key so that only the value is parsed.
        this.width = parseFloatValue(stripKey(prop));
    }

    @Override
    protected String getKey() {
        return TattooPropertyCodec.widthKey;
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_width;
    }

    @Override
    protected String getValueText() {
        return formatFloat(width);
    }

    @Override
    public void applyTo(EffectView editor) {
        editor.setTattooWidth(getWidth());
    }

    public float getWidth() {
        return width;
    }
}
