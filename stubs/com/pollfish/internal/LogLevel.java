/*
 * Stand-in for the survey service client's log level (com.pollfish.internal), which no registry
 * serves; value is the level's name in an error event.
 */
package com.pollfish.internal;

public enum LogLevel {
    VERBOSE("verbose"), DEBUG("debug"), INFO("info"), WARNING("warning"), ERROR("error");

    public final String value;

    LogLevel(String value) {
        this.value = value;
    }
}
