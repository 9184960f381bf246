/*
 * Mutable box for a single value of any type, possibly null.
 */
package app.config;

public final class ValueHolder {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
