/*
 * SurveyCompletedTask calls it for every action type other than 1.
 */
package survey.model

/**
 * Called with the survey's info when a survey has been received (LoadedEvent).
 */
interface SurveyStateListener {
    fun onSurveyReceived(surveyInfo: SurveyInfo)
}
