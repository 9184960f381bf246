/*
 * Stand-in for the survey service client's web view (com.pollfish.internal), which no registry
 * serves: a WebView that runs the scripts the survey code sends it.
 */
package com.pollfish.internal;

import android.content.Context;
import android.webkit.WebView;

import app.config.WebViewRef;

public class JsWebView extends WebView implements WebViewRef {

    public JsWebView(Context context) {
        super(context);
    }

    /**
     * Runs a "javascript:" URL in the loaded page.
     */
    public void evaluate(String script) {
        loadUrl(script);
    }
}
