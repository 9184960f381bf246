/*
 * One no-argument method, so implementers get no details about the survey.
 */
package survey.model

/**
 * Called on the survey client's ClosedEvent.
 */
interface SurveyClosedListener {
    fun onSurveyClosed()
}
