@file:Suppress("INVISIBLE_REFERENCE")

package app.sessionlog

import android.util.Log
import com.google.firebase.sessions.SessionEvents
import com.google.firebase.sessions.SessionEvent
import listeners.SessionListener
import org.acra.config.CoreConfiguration
import org.acra.plugins.Plugin
import org.acra.util.Predicate
import storage.Store
import sync.SyncGuard

/**
 * Holds a single captured value and serves it to several single-method interfaces;
 * each implementation treats the value as the type it needs.
 */
class SessionEventEncoder(val captured: Any?) :
    EventTransformer, SyncGuard.ProviderCallback, SessionListener, Predicate<Plugin> {

    /**
     * Throws ClassCastException unless value is a SessionEvent; the encoded text is logged, then returned
     * as UTF-8 bytes.
     */
    override fun transform(value: Any?): Any? {
        val sessionEventMessageStr = SessionEvents.SESSION_EVENT_ENCODER.encode(value as SessionEvent)
        Log.d("EventGDTLogger", "Session Event: $sessionEventMessageStr")
        return sessionEventMessageStr.toByteArray()
    }

    override fun create(container: DependencyContainer): Any? = captured

    /**
     * Throws unless captured is a CoreConfiguration, just as provide needs a Store; an instance
     * serves only the interfaces matching what it holds.
     */
    override fun apply(plugin: Plugin): Boolean =
        plugin.enabled(captured as CoreConfiguration)

    override fun provide(): Any? = (captured as Store).load()
}
