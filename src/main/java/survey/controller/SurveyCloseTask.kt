/*
 * Runnable that reports a close or a dismissal. First it calls the listener held in the manager's
 * configuration, then the activity itself if the activity implements the matching interface. An
 * actionType of 0 means close; any other value means dismissal.
 */
package survey.controller

import survey.model.SurveyClosedListener
import survey.model.SurveyDismissListener

import android.app.Activity

internal class SurveyCloseTask(

    private val manager: SurveyManager,

    private val activity: Activity,

    private val actionType: Int

) : Runnable {

    override fun run() {
        when (actionType) {
            CLOSED -> {
                try {
                    // If the configured listener throws, the manager's configuration is cleared.
                    // Every later task then skips all configured listeners.
                    manager.configuration?.surveyNotAvailableListener?.onSurveyClosed()
                } catch (e: Exception) {
                    manager.configuration = null
                }
                val surveyClosedListener = activity as? SurveyClosedListener
                // The activity is notified only when it is not the same object as the configured
                // listener, so one object is not called twice. After a failure clears the
                // configuration, the activity is always called.
                if (surveyClosedListener != manager.configuration?.surveyNotAvailableListener) {
                    surveyClosedListener?.onSurveyClosed()
                }
            }
            else -> {
                try {
                    manager.configuration?.openedListener?.onSurveyDismissed()
                } catch (e: Exception) {
                    manager.configuration = null
                }
                val surveyDismissListener = activity as? SurveyDismissListener
                if (surveyDismissListener != manager.configuration?.openedListener) {
                    surveyDismissListener?.onSurveyDismissed()
                }
            }
        }
    }

    companion object {

        private const val CLOSED = 0
    }
}
