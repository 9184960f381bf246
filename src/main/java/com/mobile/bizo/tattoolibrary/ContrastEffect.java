/*
 * Records a contrast value as an undoable effect that serializes as "contrast=<float>" and, when
 * applied, passes the stored value to the view's setTattooContrast.
 */
package com.mobile.bizo.tattoolibrary;

public class ContrastEffect extends TattooEffect {

    private float contrast;

    public ContrastEffect(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_contrast;
    }

    @Override
    protected String getKey() {
        return "contrast";
    }

    @Override
    protected String getValueText() {
        return formatFloat(contrast);
    }

    @Override
    public void applyTo(EffectView tattooView) {
        tattooView.setTattooContrast(getContrast());
    }

    public float getContrast() {
        return contrast;
    }

    /**
     * Rebuilds the effect from serialized text, e.g. "contrast=1.5" yields 1.5. A different key or
     * an unparsable number throws IllegalArgumentException.
     */
    public ContrastEffect(String serialized) throws IllegalArgumentException {
        super(serialized);
        contrast = parseFloatValue(stripKey(serialized));
    }
}
