/*
 * Stand-in for the survey service client's show task (com.pollfish.internal), which no registry
 * serves: shows the survey view if it still holds a survey when the task runs.
 */
package com.pollfish.internal;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ShowSurveyTask implements Function0<Unit> {

    public final SurveyView surveyView;

    public ShowSurveyTask(SurveyView surveyView) {
        this.surveyView = surveyView;
    }

    @Override
    public Unit invoke() {
        if (surveyView.outcome != null) {
            surveyView.setVisibility(View.VISIBLE);
        }
        return Unit.INSTANCE;
    }
}
