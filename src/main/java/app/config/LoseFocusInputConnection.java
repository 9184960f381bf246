/*
 * Wraps an InputConnection and replaces two input events with a JavaScript call that tells the
 * loaded page to drop focus. Both overrides return true without passing the event to the wrapped
 * connection. The webView reference must be a JsWebView at runtime, because each override casts
 * it.
 */
package app.config;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.pollfish.internal.JsWebView;

public final class LoseFocusInputConnection extends InputConnectionWrapper {

    public final WebViewRef webView;

    public LoseFocusInputConnection(InputConnection connection, WebViewRef webView) {
        // false makes the wrapper's target mutable, as defined by InputConnectionWrapper.
        super(connection, false);
        this.webView = webView;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        JsWebView jsWebView = (JsWebView) this.webView;
        jsWebView.evaluate("javascript:Pollfish.mobile.interface.loseFocus(true);");
        return true;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        JsWebView jsWebView = (JsWebView) this.webView;
        jsWebView.evaluate("javascript:Pollfish.mobile.interface.loseFocus(true);");
        return true;
    }
}
