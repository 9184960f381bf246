package app.config;

import android.app.AlertDialog;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the shown {@link AlertDialog} and a weak reference to its context.
 */
public final class DialogHolder {
    /**
     * Must be assigned before a dismiss listener fires.
     */
    public AlertDialog dialog;
    /**
     * Weak, so the holder does not keep the context alive; get() may return null.
     */
    public final WeakReference<Context> contextRef;

    public DialogHolder(Context context) {
        this.contextRef = new WeakReference<>(context);
    }
}
