/*
 * Stand-in for org.acra.util.Predicate of older ACRA releases; the served ACRA (5.11.3) no longer has it.
 */
package org.acra.util;

public interface Predicate<T> {
    boolean apply(T t);
}
