/*
 * Base for background loading tasks that report progress and a result to a LoadCallback, which may
 * be attached before or after the task finishes. setCallback replays the current progress, and any
 * enabled result, at once. On completion or cancellation, deliverResult hands the result over once
 * and then drops both references.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BitmapLoadTask extends AsyncTask<Void, Void, Void> implements Loadable {

    protected int progress;

    protected Context context;

    protected String message;

    protected CachedEntry result;

    protected LoadCallback callback;

    public BitmapLoadTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void setCallback(LoadCallback listener) {
        this.callback = listener;

        if (listener != null) {
            listener.onProgress(message, progress);

            // A result already held here means the task finished while no callback was attached,
            // so it was kept for a later listener.
            if (result != null && result.isEnabled()) {
                listener.onLoaded(this, result, null);
            }
        }
    }

    protected void deliverResult() {
        if (callback != null) {
            callback.onLoaded(this, result, null);
            result = null;
            // With both cleared, a later setCallback replays only progress, never this result
            // again.
            callback = null;
        }
    }

    @Override
    protected void onCancelled() {
        deliverResult();

        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult();

        super.onPostExecute(aVoid);
    }

    @Override
    public void start() {
        // AsyncTask allows execute only once per instance, so start cannot be called twice.
        execute((Void) null);
    }
}
