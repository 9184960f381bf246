/*
 * A tattoo blur effect holding one float amount. It is written as the key "blur" plus the
 * formatted amount, parsed back from such text, and applied by passing the amount to
 * EffectView.setTattooBlur.
 */
package com.mobile.bizo.tattoolibrary;

public class BlurEffect extends TattooEffect {

    private float amount;

    public BlurEffect(float amount) {
        this.amount = amount;
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_blur;
    }

    @Override
    protected String getKey() {
        return "blur";
    }

    @Override
    protected String getValueText() {
        return formatFloat(amount);
    }

    @Override
    public void applyTo(EffectView view) {
        view.setTattooBlur(getAmount());
    }

    public float getAmount() {
        return amount;
    }

    public BlurEffect(String value) throws IllegalArgumentException {
        // super runs first with the full text, then the key is stripped and the remainder parsed
        // as the amount.
        super(value);

        value = stripKey(value);

        amount = parseFloatValue(value);
    }

}
