/*
 * Click listener whose action is chosen by kind. Kind 0 reloads the SurveyView's web view if it
 * has one, kind 1 retries a SurveyPanelView, and any other kind dismisses an ErrorHolder's owner.
 * The target is cast at click time, so it must be the type its kind expects, or the click throws
 * ClassCastException.
 */
package app.config;

import android.view.View;
import android.widget.RelativeLayout;

import com.pollfish.internal.ErrorHolder;
import com.pollfish.internal.JsWebView;
import com.pollfish.internal.SurveyPanelView;
import com.pollfish.internal.SurveyView;

public final class ViewClickListener implements View.OnClickListener {

    public final int kind;

    public final Object target;

    public ViewClickListener(RelativeLayout container, int kind) {
        this.kind = kind;
        this.target = container;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                JsWebView webView = ((SurveyView) this.target).getWebView();
                // The web view can be null, and then the click does nothing.
                if (webView != null) {
                    webView.evaluate("javascript:window.location.reload(true)");
                }
                break;
            case 1:
                ((SurveyPanelView) this.target).retry();
                return;
            default:
                ((ErrorHolder) this.target).owner.dismiss();
                return;
        }
    }
}
