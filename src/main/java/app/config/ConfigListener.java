/*
 * Watches a value of SaveOutcome objects and shows or hides the survey view to match. A non-null
 * outcome is stored on the view before a show task is posted to the main thread. A null outcome
 * clears the stored outcome and posts a hide task. Both tasks go through the view's context, so
 * the view must already have one.
 */
package app.config;

import kotlin.Unit;

import com.pollfish.internal.HideSurveyTask;
import com.pollfish.internal.ShowSurveyTask;
import com.pollfish.internal.SurveyView;

public final class ConfigListener implements ValueObservable.Observer {

    public final SurveyView surveyView;

    public ConfigListener(SurveyView surveyView) {
        this.surveyView = surveyView;
    }

    @Override
    public void onChanged(Object obj) {
        Unit unit;
        SaveOutcome saveOutcome = (SaveOutcome) obj;
        if (saveOutcome == null) {
            // unit is only a marker here: it stays null exactly when the input is null, and that
            // selects the hide path below.
            unit = null;
        } else {
            SurveyView surveyView = this.surveyView;
            surveyView.outcome = saveOutcome;
            ShowSurveyTask task = new ShowSurveyTask(surveyView);
            OmidUtils.postToMainThread(surveyView.getContext(), task);
            unit = Unit.INSTANCE;
        }
        if (unit == null) {
            SurveyView view = this.surveyView;
            view.outcome = null;
            HideSurveyTask task2 = new HideSurveyTask(view);
            OmidUtils.postToMainThread(view.getContext(), task2);
        }
    }
}
