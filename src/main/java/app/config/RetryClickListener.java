/*
 * Click listener that only asks the stored SurveyView to retry.
 */
package app.config;

import android.view.View;

import com.pollfish.internal.SurveyView;

public final class RetryClickListener implements View.OnClickListener {

    public final SurveyView surveyView;

    public RetryClickListener(SurveyView view) {
        this.surveyView = view;
    }

    @Override
    public final void onClick(View view) {
        this.surveyView.retry();
    }
}
