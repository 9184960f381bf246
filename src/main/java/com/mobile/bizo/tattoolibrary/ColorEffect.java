package com.mobile.bizo.tattoolibrary;

public class ColorEffect extends TattooEffect {

    private static final String VALUE_SEPARATOR = ",";

    private int first, second;

    public ColorEffect(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int getUndoId() {
        return AppResources.StringIds.effect_undo_color;
    }

    @Override
    protected String getKey() {
        return "color";
    }

    @Override
    protected String getValueText() {
        // The two values are joined by a comma, the form the String constructor parses back.
        return formatInt(first) + VALUE_SEPARATOR + formatInt(second);
    }

    @Override
    public void applyTo(EffectView view) {
        view.setTattooColors(getFirst(), getSecond());
    }

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }

    public ColorEffect(String value) throws IllegalArgumentException {
        super(value);

        value = stripKey(value);

        // The limit of 2 keeps any further commas in the second part. Text with no comma has no
        // parts[1], so reading it throws ArrayIndexOutOfBoundsException.
        String[] parts = value.split(VALUE_SEPARATOR, 2);
        first = parseIntValue(parts[0].trim());
        second = parseIntValue(parts[1].trim());
    }

}
