/*
 * Creates the SDK client, subscribes a PollfishEventHandler to its events and copies the config's
 * listeners into a PollfishListeners object that the task classes read. The activity is held only
 * weakly. The companion keeps a shared volatile instance that the static helpers read.
 */
package survey.controller

import app.config.PollfishListeners

import survey.config.SurveyConfig

import android.app.Activity
import android.util.Log

import com.pollfish.internal.SurveyClient

import java.lang.ref.WeakReference

class SurveyManager(config: SurveyConfig, activity: Activity) {

    @JvmField
    val sdk = SurveyClient(config, activity)

    var configuration: PollfishListeners?

    var activityRef: WeakReference<Activity?>

    init {
        // The handler reads configuration and activityRef only when an event arrives.
        sdk.events.addListener(PollfishEventHandler(this))
        configuration = PollfishListeners(
            null,
            config.surveyCompletionListener,
            config.surveyRewardListener,
            config.surveyStateListener,
            config.surveyClosedListener,
            config.surveyEventListener,
            config.surveyStopListener
        )
        // A weak reference keeps the manager from holding the activity alive. Once the activity is
        // collected, the handler drops events.
        activityRef = WeakReference(activity)
    }

    companion object {

        @Volatile
        @JvmField
        var instance: SurveyManager? = null

        @JvmStatic
        fun isSurveyAvailable(): Boolean {
            return try {
                // Returns false when no instance is set. An IllegalArgumentException from the
                // session is logged and also yields false.
                instance?.let { it.sdk.session.hasReceivedSurvey() } ?: false
            } catch (e: IllegalArgumentException) {
                Log.e("Pollfish", e.message ?: "")
                false
            }
        }

        @JvmStatic
        fun closeIfAttached(manager: SurveyManager, activity: Activity?) {
            val activityRef = manager.activityRef
            if (activityRef.get() != null) {
                manager.sdk.session.hideSurvey()
            }
        }
    }
}
