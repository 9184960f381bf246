/*
 * Records a height value as an undoable effect that serializes as "height=<float>" and, when
 * applied, passes the value to the view's setTattooHeight.
 */
package com.mobile.bizo.tattoolibrary;

public class HeightEffect extends TattooEffect {

    private float height;

    public HeightEffect(float height) {
        this.height = height;
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_height;
    }

    @Override
    protected String getKey() {
        return "height";
    }

    @Override
    protected String getValueText() {
        return formatFloat(height);
    }

    @Override
    public void applyTo(EffectView tattooView) {
        tattooView.setTattooHeight(getHeight());
    }

    public float getHeight() {
        return height;
    }

    /**
     * Parses text such as "height=2.0" into 2.0; a wrong key or a bad number throws
     * IllegalArgumentException.
     */
    public HeightEffect(String serialized) throws IllegalArgumentException {
        super(serialized);
        height = parseFloatValue(stripKey(serialized));
    }
}
