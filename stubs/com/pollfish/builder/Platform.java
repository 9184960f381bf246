/*
 * Stand-in for com.pollfish.builder.Platform of the survey service's client library, which no registry
 * serves: the platform an app is built on, with the number a registration sends for it.
 */
package com.pollfish.builder;

public enum Platform {
    NATIVE(0);

    private final int value;

    Platform(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
