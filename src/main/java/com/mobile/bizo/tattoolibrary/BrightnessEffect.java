/*
 * A tattoo brightness effect holding one float amount. It is written as the key "brightness" plus
 * the formatted amount, parsed back from such text, and applied through
 * EffectView.setTattooBrightness.
 */
package com.mobile.bizo.tattoolibrary;

public class BrightnessEffect extends TattooEffect {

    private float amount;

    public BrightnessEffect(float amount) {
        this.amount = amount;
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_brightness;
    }

    @Override
    protected String getKey() {
        return "brightness";
    }

    @Override
    protected String getValueText() {
        return formatFloat(amount);
    }

    @Override
    public void applyTo(EffectView view) {
        view.setTattooBrightness(getAmount());
    }

    public float getAmount() {
        return amount;
    }

    public BrightnessEffect(String value) throws IllegalArgumentException {
        // super runs first with the full text, then the key is stripped and the remainder parsed
        // as the amount.
        super(value);

        value = stripKey(value);

        amount = parseFloatValue(value);
    }

}
