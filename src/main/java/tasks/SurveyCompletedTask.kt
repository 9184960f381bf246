/*
 * Delivers one survey result on the UI thread to two listeners: the one held by the manager's
 * configuration, then the activity if it implements the matching interface. Both branches follow
 * the same steps with different listener types.
 */
package tasks

import survey.controller.SurveyManager
import survey.model.SurveyInfo
import survey.model.SurveyRewardListener
import survey.model.SurveyStateListener

import android.app.Activity

/**
 * Runnable posted on the UI thread. actionType 1 fires the completed callbacks with the survey's
 * info; any other value fires the received ones.
 */
internal class SurveyCompletedTask(

    private val manager: SurveyManager,

    private val surveyInfo: SurveyInfo,

    private val activity: Activity,

    private val actionType: Int

) : Runnable {

    override fun run() {
        when (actionType) {
            COMPLETED -> {
                try {
                    manager.configuration?.surveyCompletedListener?.onSurveyRewarded(surveyInfo)
                } catch (e: Exception) {
                    // A throwing configured listener drops the whole configuration, so later tasks
                    // find no listeners there.
                    manager.configuration = null
                }
                val surveyRewardListener = activity as? SurveyRewardListener
                // Comparing with the configured listener keeps an activity that is that listener
                // from being called twice; after a throw the comparison is with null.
                if (surveyRewardListener != manager.configuration?.surveyCompletedListener) {
                    surveyRewardListener?.onSurveyRewarded(surveyInfo)
                }
            }
            else -> {
                try {
                    manager.configuration?.surveyReceivedListener?.onSurveyReceived(surveyInfo)
                } catch (e: Exception) {
                    manager.configuration = null
                }
                val surveyStateListener = activity as? SurveyStateListener
                if (surveyStateListener != manager.configuration?.surveyReceivedListener) {
                    surveyStateListener?.onSurveyReceived(surveyInfo)
                }
            }
        }
    }

    companion object {

        private const val COMPLETED = 1
    }
}
