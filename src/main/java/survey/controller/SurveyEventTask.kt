/*
 * Calls the configured userNotEligibleListener, then the activity if it implements
 * SurveyEventListener; a throw in the first call drops the configuration.
 */
package survey.controller

import survey.model.SurveyEventListener

import android.app.Activity

/**
 * Runnable posted on the UI thread for the survey client's DismissedEvent: fires the event
 * callbacks, the configured one and the activity's.
 */
internal class SurveyEventTask(

    private val manager: SurveyManager,

    private val activity: Activity,

    actionType: Int

) : Runnable {

    override fun run() {
        try {
            manager.configuration?.userNotEligibleListener?.onSurveyEvent()
        } catch (e: Exception) {
            manager.configuration = null
        }
        val surveyEventListener = activity as? SurveyEventListener
        // Skips an activity that is itself the configured listener; with the configuration
        // dropped, an implementing activity is always called.
        if (surveyEventListener != manager.configuration?.userNotEligibleListener) {
            surveyEventListener?.onSurveyEvent()
        }
    }
}
