package app.config;

import android.view.KeyEvent;
import android.view.View;

import com.pollfish.internal.d3_2;

/**
 * Sends the page a loseFocus script on certain key events and consumes those events.
 */
public final class WebViewKeyListener implements View.OnKeyListener {
    public final d3_2 webView;

    public WebViewKeyListener(d3_2 pollfishWebView) {
        this.webView = pollfishWebView;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        d3_2 pollfishWebView = this.webView;
        int i = d3_2.i;
        // This branch fires only for one key code and only on action 0.
        if (keyCode == 66 && event.getAction() == 0) {
            pollfishWebView.a("javascript:Pollfish.mobile.interface.loseFocus(true);");
            return true;
        } else if (event.getAction() == 6 || event.getAction() == 3) {
            pollfishWebView.a("javascript:Pollfish.mobile.interface.loseFocus(true);");
            return true;
        } else {
            // Returning false lets the view handle every other key event itself.
            return false;
        }
    }
}
