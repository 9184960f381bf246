/*
 * Implementers receive no data; the single method only signals the event.
 */
package survey.model

/**
 * Called on the survey client's HiddenEvent.
 */
interface SurveyDismissListener {
    fun onSurveyDismissed()
}
