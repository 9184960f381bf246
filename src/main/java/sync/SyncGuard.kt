/*
 * Groups ProviderCallback, whose provide() hands back a value, possibly null.
 */
package sync

interface SyncGuard {

    interface ProviderCallback {
        fun provide(): Any?
    }
}
