/*
 * Stand-in for com.pollfish.builder.Position of the survey service's client library, which no registry
 * serves: the six indicator positions, left and right alternating as PositionUtils groups them.
 */
package com.pollfish.builder;

public enum Position {
    TOP_LEFT, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

    /**
     * The position counted from 1, as requests carry it (0 stands for none).
     */
    public int getCode() {
        return ordinal() + 1;
    }
}
