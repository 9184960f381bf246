/*
 * Links WebView fullscreen video to the survey view and its host. Showing a custom view passes it
 * to the survey view, notifies the host and stores the platform callback. Hiding it reverses those
 * steps and returns focus. The MediaPlayer hooks drive the loading indicator, and completion
 * reuses the hide path.
 */
package app.config;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebChromeClient;

import com.pollfish.internal.SurveyView;

/**
 * Hands custom (fullscreen) views to the loading view and tells the host when they are shown or hidden.
 */
public final class FullscreenChromeClient extends WebChromeClient implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Set by either onShowCustomView overload and used by onHideCustomView. It is null until the
     * first show.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;

    public final FullscreenHost host;
    public final LoadingViewProvider view;

    public FullscreenChromeClient(FullscreenHost host, LoadingViewProvider view) {
        this.host = host;
        this.view = view;
    }

    /**
     * view must also be a SurveyView and supply the loading view, or the casts throw ClassCastException.
     */
    @Override
    public View getVideoLoadingProgressView() {
        ((SurveyView) view).showLoading();
        // The loading indicator is shown before the view is returned. onPrepared hides it again.
        return view.getPollfishLoadingView();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        ((SurveyView) view).hideLoading();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Playback completion goes through the same teardown as an explicit hide.
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning false lets MediaPlayer go on to call onCompletion, so an error also hides the
        // custom view.
        return false;
    }

    @Override
    public void onShowCustomView(View paramsView, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        ((SurveyView) view).showCustomView(paramsView);
        host.showCustomView();

        // Kept so the platform can be told later when the view is gone.
        this.customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View paramsView, WebChromeClient.CustomViewCallback callback) {
        ((SurveyView) view).showCustomView(paramsView);
        host.showCustomView();

        this.customViewCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        // The host is notified before the platform callback runs, and focus goes back to the
        // survey view last.
        host.hideCustomView();
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        ((SurveyView) view).requestFocus();
    }
}
