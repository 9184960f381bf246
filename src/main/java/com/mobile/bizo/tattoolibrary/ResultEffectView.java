/*
 * An EffectView whose three constructors pass their arguments straight to EffectView. Its only
 * override, setupApiSpecific, is left empty.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class ResultEffectView extends EffectView {

    public ResultEffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResultEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultEffectView(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    @Override
    protected void setupApiSpecific() {
        // nothing to set up for this view
    }
}
