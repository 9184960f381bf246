/*
 * SurveyEventTask also calls an activity that implements this interface.
 */
package survey.model

/**
 * Called on the survey client's DismissedEvent.
 */
interface SurveyEventListener {
    fun onSurveyEvent()
}
