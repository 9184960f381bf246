/*
 * Holds a lookup array filled once at class load. Slots past ordinal 5 stay 0, the value
 * SurveySubmitMapper treats as a missing position.
 */
package app.config;

import com.pollfish.builder.Position;

/**
 * Maps position ordinals to their 1-based numbers.
 */
public final class PositionOrdinalMap {
    public static final int[] BY_ORDINAL;

    static {
        int[] mapping = new int[Position.values().length];
        mapping[0] = 1;
        mapping[1] = 2;
        mapping[2] = 3;
        mapping[3] = 4;
        mapping[4] = 5;
        mapping[5] = 6;
        BY_ORDINAL = mapping;
    }
}
