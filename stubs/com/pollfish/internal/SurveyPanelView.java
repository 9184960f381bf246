/*
 * Stand-in for the survey service client's survey panel (com.pollfish.internal), which no registry
 * serves: the frame around a SurveyView.
 */
package com.pollfish.internal;

import android.content.Context;
import android.widget.RelativeLayout;

public class SurveyPanelView extends RelativeLayout {

    private final SurveyView surveyView;

    public SurveyPanelView(Context context, SurveyView surveyView) {
        super(context);
        this.surveyView = surveyView;
        addView(surveyView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void retry() {
        surveyView.retry();
    }
}
