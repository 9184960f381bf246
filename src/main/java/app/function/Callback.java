/*
 * A single-method function type; ResultDeliveryTask calls it and ignores the returned R.
 */
package app.function;

/**
 * Receives a value and answers with a result.
 */
public interface Callback<P, R> {
    R invoke(P value);
}
