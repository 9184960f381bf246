/*
 * Observes SurveyEvent values and turns each survey state event into a Runnable that runs on the
 * UI thread of the activity SurveyManager holds weakly. Null events and events that are not
 * SurveyStateEvent are ignored. If the activity has already been collected, the safe call skips
 * runOnUiThread and the event is dropped. Loaded and completed events go to SurveyCompletedTask,
 * closed and hidden events to SurveyCloseTask, shown and stopped events to SurveyStopTask, and
 * dismissed events to SurveyEventTask, each with an integer action code.
 */
package survey.controller

import app.config.SurveyEvent
import app.config.SurveyStateEvent
import app.config.ValueObservable

import survey.model.SurveyInfo

import tasks.SurveyCompletedTask

/**
 * SurveyManager's init registers this handler on its SDK event stream. It keeps the manager so it
 * can reach activityRef at the moment each event arrives.
 */
internal class PollfishEventHandler(

    private val manager: SurveyManager

) : ValueObservable.Observer<SurveyEvent?> {

    /**
     * Activity.runOnUiThread runs the task at once if called on the UI thread; otherwise it posts
     * the task to the UI thread's queue.
     */
    override fun onChanged(value: SurveyEvent?) {
        if (value == null) return
        when (value) {
            is SurveyStateEvent -> {
                when (value) {
                    is SurveyStateEvent.LoadedEvent -> {
                        // The loaded event's info is passed through unchanged, with action code 2.
                        val info = value.info
                        val currentActivity = manager.activityRef.get()
                        currentActivity?.runOnUiThread(
                            SurveyCompletedTask(manager, info, currentActivity, 2)
                        )
                    }
                    is SurveyStateEvent.CompletedEvent -> {
                        val surveyInfo = value.info
                        // The info is copied field by field. If the event's info is null, the
                        // listener still receives a SurveyInfo whose fields are all null, not a
                        // null object.
                        val sInfo = SurveyInfo(
                            cpa = surveyInfo?.cpa,
                            ir = surveyInfo?.ir,
                            loi = surveyInfo?.loi,
                            surveyClass = surveyInfo?.surveyClass,
                            rewardName = surveyInfo?.rewardName,
                            rewardValue = surveyInfo?.rewardValue,
                            remainingCompletes = surveyInfo?.remainingCompletes
                        )
                        val activity = manager.activityRef.get()
                        activity?.runOnUiThread(
                            SurveyCompletedTask(manager, sInfo, activity, 1)
                        )
                    }
                    // Action code 0 matches SurveyCloseTask's CLOSED branch, which calls
                    // onSurveyClosed.
                    SurveyStateEvent.ClosedEvent -> {
                        val activity = manager.activityRef.get()
                        activity?.runOnUiThread(
                            SurveyCloseTask(
                                manager = manager,
                                activity = activity,
                                actionType = 0
                            )
                        )
                    }
                    SurveyStateEvent.DismissedEvent -> {
                        val activity = manager.activityRef.get()
                        activity?.runOnUiThread(
                            SurveyEventTask(manager, activity, 4)
                        )
                    }
                    // Action code 1 falls into SurveyCloseTask's else branch, which calls
                    // onSurveyDismissed.
                    SurveyStateEvent.HiddenEvent -> {
                        val activity = manager.activityRef.get()
                        activity?.runOnUiThread(
                            SurveyCloseTask(
                                manager = manager,
                                activity = activity,
                                actionType = 1
                            )
                        )
                    }
                    // Action code 1 falls into SurveyStopTask's else branch, which calls
                    // onSurveyCompleted.
                    SurveyStateEvent.ShownEvent -> {
                        val activity = manager.activityRef.get()
                        activity?.runOnUiThread(
                            SurveyStopTask(
                                manager = manager,
                                activity = activity,
                                actionType = 1
                            )
                        )
                    }
                    // Action code 0 matches SurveyStopTask's UNLOADED branch, which calls
                    // onSurveyStopped.
                    SurveyStateEvent.StoppedEvent -> {
                        val activity = manager.activityRef.get()
                        activity?.runOnUiThread(
                            SurveyStopTask(
                                manager = manager,
                                activity = activity,
                                actionType = 0
                            )
                        )
                    }
                }
            }
        }
    }
}
