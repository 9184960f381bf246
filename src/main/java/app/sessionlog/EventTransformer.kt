/*
 * Turns any value, possibly null, into another value that may also be null.
 */
package app.sessionlog

interface EventTransformer {
    fun transform(value: Any?): Any?
}
