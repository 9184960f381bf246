/*
 * A tattoo color effect holding a multiply color and an add color, which applyTo passes to
 * EffectView.setTattooColors. It is written as the key "color" with both ints joined by a comma,
 * and parsed back the same way.
 */
package com.mobile.bizo.tattoolibrary;

public class ColorEffect extends TattooEffect {

    private static final String VALUE_SEPARATOR = ",";

    private int mulColor, addColor;

    public ColorEffect(int mulColor, int addColor) {
        this.mulColor = mulColor;
        this.addColor = addColor;
    }

    @Override
    public int getUndoId() {
        return R.string.effect_undo_color;
    }

    @Override
    protected String getKey() {
        return "color";
    }

    @Override
    protected String getValueText() {
        return formatInt(mulColor) + VALUE_SEPARATOR + formatInt(addColor);
    }

    @Override
    public void applyTo(EffectView view) {
        view.setTattooColors(getMulColor(), getAddColor());
    }

    public int getAddColor() {
        return addColor;
    }

    public int getMulColor() {
        return mulColor;
    }

    public ColorEffect(String value) throws IllegalArgumentException {
        super(value);

        value = stripKey(value);

        // The limit of 2 splits at the first comma only. Text with no comma gives a single part,
        // and reading parts[1] then throws ArrayIndexOutOfBoundsException.
        String[] parts = value.split(VALUE_SEPARATOR, 2);
        mulColor = parseIntValue(parts[0].trim());
        addColor = parseIntValue(parts[1].trim());
    }

}
