/*
 * Stand-in for the survey service client's error view (com.pollfish.internal), which no registry
 * serves: the content of the dialog that owns it.
 */
package com.pollfish.internal;

import android.app.Dialog;
import android.content.Context;
import android.widget.RelativeLayout;

public class ErrorHolder extends RelativeLayout {

    public final Dialog owner;

    public ErrorHolder(Context context, Dialog owner) {
        super(context);
        this.owner = owner;
    }
}
