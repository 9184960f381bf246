/*
 * Key listener that, for chosen key events on a web view, runs a script asking the page to drop
 * focus and consumes the event. Other events are left unhandled.
 */
package app.config;

import android.view.KeyEvent;
import android.view.View;

import com.pollfish.internal.JsWebView;

public final class WebViewKeyListener implements View.OnKeyListener {
    public final JsWebView webView;

    public WebViewKeyListener(JsWebView pollfishWebView) {
        this.webView = pollfishWebView;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        JsWebView pollfishWebView = this.webView;
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            pollfishWebView.evaluate("javascript:Pollfish.mobile.interface.loseFocus(true);");
            return true;
        } else if (event.getAction() == 6 || event.getAction() == 3) {
            pollfishWebView.evaluate("javascript:Pollfish.mobile.interface.loseFocus(true);");
            return true;
        } else {
            return false;
        }
    }
}
