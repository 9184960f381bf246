/*
 * SurveyCompletedTask calls it on the configured listener and an implementing activity.
 */
package survey.model

/**
 * Called with the survey's info when the user has completed it (CompletedEvent).
 */
interface SurveyRewardListener {
    fun onSurveyRewarded(surveyInfo: SurveyInfo)
}
