/*
 * Observes survey events and updates the view: a closed event gives updateState(false, false), a
 * completed event gives updateState(false, true); null and any other event are ignored.
 */
package app.config;

import com.pollfish.internal.SurveyView;

public final class StateListener implements ValueObservable.Observer {

    public final SurveyView surveyView;

    public StateListener(SurveyView surveyView) {
        this.surveyView = surveyView;
    }

    @Override
    public void onChanged(Object obj) {
        SurveyEvent it = (SurveyEvent) obj;
        if (it instanceof SurveyStateEvent.ClosedEvent) {
            this.surveyView.updateState(false, false);
        } else if (it instanceof SurveyStateEvent.CompletedEvent) {
            this.surveyView.updateState(false, true);
        }
    }
}
