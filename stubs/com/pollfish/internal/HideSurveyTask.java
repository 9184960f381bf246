/*
 * Stand-in for the survey service client's hide task (com.pollfish.internal), which no registry
 * serves.
 */
package com.pollfish.internal;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HideSurveyTask implements Function0<Unit> {

    public final SurveyView surveyView;

    public HideSurveyTask(SurveyView surveyView) {
        this.surveyView = surveyView;
    }

    @Override
    public Unit invoke() {
        surveyView.setVisibility(View.GONE);
        return Unit.INSTANCE;
    }
}
