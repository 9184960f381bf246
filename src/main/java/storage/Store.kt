/*
 * Loads one value on demand; the result may be null.
 */
package storage

interface Store {
    fun load(): Any?
}
