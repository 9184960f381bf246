/*
 * An immutable pair of a type name and a value string, both stored as given.
 */
package app.config;

/**
 * One entry of an error event's exception values.
 */
public final class ExceptionValue {
    public final String type;
    public final String value;

    public ExceptionValue(String type, String value) {
        this.type = type;
        this.value = value;
    }
}
