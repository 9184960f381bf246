/*
 * Builds an object from a DependencyContainer; the result may be null.
 */
package listeners

import app.sessionlog.DependencyContainer

interface SessionListener {
    fun create(container: DependencyContainer): Any?
}
