/*
 * Its one method takes no arguments and carries no survey information.
 */
package survey.model

/**
 * Called on the survey client's ShownEvent.
 */
interface SurveyCompletionListener {
    fun onSurveyCompleted()
}
