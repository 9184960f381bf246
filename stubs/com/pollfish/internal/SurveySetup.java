/*
 * Stand-in for the survey service client's setup helper, which no registry serves: it turns a
 * SurveyConfig into the client's AppConfig, and puts the survey view of the session, padded as
 * the indicator says, on an activity.
 */
package com.pollfish.internal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.config.AppConfig;
import app.config.IndicatorConfig;
import survey.config.SurveyConfig;

public final class SurveySetup {

    public static IndicatorConfig indicator;
    public static SurveySession session;

    public static AppConfig toAppConfig(SurveyConfig config, boolean releaseMode) {
        return new AppConfig(config.getApiKey(), releaseMode, !config.isAutoShow(), false, config.getPosition(),
                config.getMarginDp(), config.getContainer() == null, config.getPlatform(), null, null, null, null, 0, null);
    }

    /**
     * The survey view goes into container, or over the activity's content when that is null. It stays
     * hidden until a survey is shown; its two buttons close and complete the survey.
     */
    public static SurveyViewHolder addSurveyView(Activity activity, ViewGroup container) {
        final SurveySession session = SurveySetup.session;
        SurveyView view = new SurveyView(activity);
        view.setVisibility(View.GONE);
        int padding = Math.round(indicator.padding * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        addButton(view, android.R.string.cancel, RelativeLayout.ALIGN_PARENT_TOP, v -> session.close());
        addButton(view, android.R.string.ok, RelativeLayout.ALIGN_PARENT_BOTTOM, v -> session.complete());
        ViewGroup parent = container != null ? container : activity.findViewById(android.R.id.content);
        parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return new SurveyViewHolder(session, view);
    }

    private static void addButton(SurveyView view, int text, int verb, View.OnClickListener listener) {
        Button button = new Button(view.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(verb);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        view.addView(button, params);
    }
}
