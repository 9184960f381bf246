/*
 * Runnable that reports a stop or a completion. First it calls the listener held in the manager's
 * configuration, then the activity itself if the activity implements the matching interface. An
 * actionType of 0 means stopped; any other value means completed.
 */
package survey.controller

import survey.model.SurveyCompletionListener
import survey.model.SurveyStopListener

import android.app.Activity

internal class SurveyStopTask(

    private val manager: SurveyManager,

    private val activity: Activity,

    private val actionType: Int

) : Runnable {

    override fun run() {
        when (actionType) {
            UNLOADED -> {
                try {
                    // If the configured listener throws, the manager's configuration is set to
                    // null, and later tasks skip all configured listeners.
                    manager.configuration?.userRejectedSurveyListener?.onSurveyStopped()
                } catch (e: Exception) {
                    manager.configuration = null
                }
                val surveyStopListener = activity as? SurveyStopListener
                // Comparing against the configured listener stops the activity from being notified
                // twice when it was also registered as that listener.
                if (surveyStopListener != manager.configuration?.userRejectedSurveyListener) {
                    surveyStopListener?.onSurveyStopped()
                }
            }
            else -> {
                try {
                    manager.configuration?.closedListener?.onSurveyCompleted()
                } catch (e: Exception) {
                    manager.configuration = null
                }
                val surveyCompletionListener = activity as? SurveyCompletionListener
                if (surveyCompletionListener != manager.configuration?.closedListener) {
                    surveyCompletionListener?.onSurveyCompleted()
                }
            }
        }
    }

    companion object {

        private const val UNLOADED = 0
    }
}
