/*
 * Republishes a WebView's page-load progress through a ValueObservable seeded with 0, so observers
 * can read a value before the first progress callback.
 */
package app.config;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ProgressChromeClient extends WebChromeClient {

    public final ValueObservable<Integer> progress;

    public ProgressChromeClient() {
        ValueObservable<Integer> progress = new ValueObservable<>();
        progress.set(0);
        this.progress = progress;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progress.set(newProgress);
    }
}
