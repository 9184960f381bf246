/*
 * Multi-value autocomplete field that shows a clear icon as its right compound drawable while it
 * has focus and non-empty text; tapping the icon empties the text. It registers itself as its own
 * touch and focus listener, and the overridden setters only store outside listeners, which are
 * then called from its own handlers.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

public class ClearableAutoCompleteTextView extends MultiAutoCompleteTextView implements View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Guards against adding a second text watcher or listener set if initialize runs again.
     */
    private boolean initialized;

    private BitmapDrawable clearIcon;

    private OnTouchListener externalTouchListener;

    private OnFocusChangeListener externalFocusListener;

    private boolean clearVisible;

    private ClearListener clearListener;

    public interface ClearListener {

        public void onClear();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        if (!initialized) {
            // super is called because this class's own setters only store an outside listener.
            super.setOnTouchListener(this);
            super.setOnFocusChangeListener(this);
            addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateClearIcon();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // nothing.
                }
            });
            updateClearIcon();
            initialized = true;
        }
    }

    /**
     * Icon height is half the view height and width keeps the icon's aspect ratio: a 48 px wide,
     * 96 px tall icon in an 80 px view gets bounds 20x40. Left, top and bottom drawables are kept.
     */
    private void updateClearIcon() {
        clearVisible = clearIcon != null && hasFocus() && getText() != null && getText().length() > 0;
        if (clearIcon != null) {
            int h = (int)(getHeight() * 0.5f);
            int w = (int)(clearIcon.getIntrinsicWidth() / (float)clearIcon.getIntrinsicHeight() * h);
            clearIcon.setBounds(0, 0, w, h);
        }
        final Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], clearVisible ? clearIcon : null, compoundDrawables[3]);
        invalidate();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        updateClearIcon();
        if (externalFocusListener != null) {
            externalFocusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (clearVisible) {
            final Drawable[] compoundDrawables = getCompoundDrawables();
            if (compoundDrawables[2] != null) {
                // A release counts as a tap on the icon when it falls inside the right compound
                // padding. Clearing the text fires the watcher, which hides the icon.
                if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > getWidth() - getCompoundPaddingRight()) {
                    ClearableAutoCompleteTextView.this.setText("");
                    if (clearListener != null) {
                        clearListener.onClear();
                    }
                }
            }
        }
        // The event is consumed only if the outside listener consumes it; clearing alone does not.
        return externalTouchListener != null && externalTouchListener.onTouch(v, event);
    }

    public void setClearBitmap(Bitmap bitmap) {
        clearIcon = bitmap != null ? new BitmapDrawable(bitmap) : null;
        updateClearIcon();
    }

    public void setListener(ClearListener l) {
        clearListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        externalFocusListener = l;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        externalTouchListener = l;
    }
}
