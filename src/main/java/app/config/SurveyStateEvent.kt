/*
 * A closed set of state events. LoadedEvent requires survey info and CompletedEvent allows null,
 * while the rest carry no data and exist as single objects.
 */
package app.config

import survey.model.SurveyInfo

/**
 * The survey client's state changes, routed by PollfishEventHandler.
 */
sealed class SurveyStateEvent : SurveyEvent {

    class LoadedEvent(val info: SurveyInfo) : SurveyStateEvent()

    class CompletedEvent(val info: SurveyInfo?) : SurveyStateEvent()

    object ClosedEvent : SurveyStateEvent()

    object DismissedEvent : SurveyStateEvent()

    object HiddenEvent : SurveyStateEvent()

    object ShownEvent : SurveyStateEvent()

    object StoppedEvent : SurveyStateEvent()
}
