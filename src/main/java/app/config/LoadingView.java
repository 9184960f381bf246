/*
 * A plain ProgressBar built from a context alone, with no attributes or style of its own.
 */
package app.config;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * Spinner shown while a fullscreen video loads.
 */
public class LoadingView extends ProgressBar {

    public LoadingView(Context context) {
        super(context);
    }
}
