/*
 * Unlike the reward and state listeners, its method receives no SurveyInfo.
 */
package survey.model

/**
 * Called on the survey client's StoppedEvent: no survey is available.
 */
interface SurveyStopListener {
    fun onSurveyStopped()
}
