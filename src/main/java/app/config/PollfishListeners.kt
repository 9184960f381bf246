/*
 * A mutable holder for seven optional survey callbacks. Each field is a nullable var, so any
 * callback may be absent or replaced after construction. Each field's declared type, not its name,
 * decides which listener interface it accepts.
 */
package app.config

import survey.model.SurveyCompletionListener
import survey.model.SurveyClosedListener
import survey.model.SurveyDismissListener
import survey.model.SurveyEventListener
import survey.model.SurveyRewardListener
import survey.model.SurveyStateListener
import survey.model.SurveyStopListener

data class PollfishListeners(
    var openedListener: SurveyDismissListener?,
    var closedListener: SurveyCompletionListener?,
    var surveyCompletedListener: SurveyRewardListener?,
    var surveyReceivedListener: SurveyStateListener?,
    var surveyNotAvailableListener: SurveyClosedListener?,
    var userNotEligibleListener: SurveyEventListener?,
    var userRejectedSurveyListener: SurveyStopListener?
)
