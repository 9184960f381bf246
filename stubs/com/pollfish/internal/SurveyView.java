/*
 * Stand-in for the survey service client's survey view (com.pollfish.internal), which no registry
 * serves: one plain panel holding the survey's web view and a loading spinner.
 */
package com.pollfish.internal;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import app.config.LoadingView;
import app.config.LoadingViewProvider;
import app.config.SaveOutcome;

public class SurveyView extends RelativeLayout implements LoadingViewProvider {

    /**
     * The survey to show, set before ShowSurveyTask runs; null once it is hidden or completed.
     */
    public SaveOutcome outcome;

    private final JsWebView webView;
    private final LoadingView loadingView;

    public SurveyView(Context context) {
        super(context);
        webView = new JsWebView(context);
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadingView = new LoadingView(context);
        loadingView.setVisibility(GONE);
        addView(loadingView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public JsWebView getWebView() {
        return webView;
    }

    public void retry() {
        webView.reload();
    }

    public void updateState(boolean visible, boolean completed) {
        setVisibility(visible ? VISIBLE : GONE);
        if (completed) {
            outcome = null;
        }
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
    }

    /**
     * Lays a fullscreen (video) view over the survey.
     */
    public void showCustomView(View view) {
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LoadingView getPollfishLoadingView() {
        return loadingView;
    }
}
