/*
 * Adds a one-time initial scroll to a RecyclerView of filters. setInitialScroll() stores the
 * target position and pixel offset, and the next onDraw() applies them once, when the view is
 * about to be drawn.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Log;

public class FilterSimpleList extends RecyclerView {

    protected int scrollPosition;
    protected boolean pendingScroll;
    protected int scrollOffset;

    public FilterSimpleList(Context context) {

        super(context);

    }

    /**
     * The values are only stored here; nothing scrolls until the next draw, so it is fine to call
     * this before an adapter or layout manager is attached.
     */
    public void setInitialScroll(boolean pendingScroll, int scrollPosition, int scrollOffset) {

        this.pendingScroll = pendingScroll;
        this.scrollPosition = scrollPosition;
        this.scrollOffset = scrollOffset;

    }

    @Override
    public void onDraw(Canvas canvas) {

        if (pendingScroll) {

            // The cast needs a LinearLayoutManager; a null or different layout manager throws, and
            // the exception is logged rather than breaking the draw.
            try {

                ((LinearLayoutManager) this.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, scrollOffset);

            } catch (Exception e) {

                Log.e("FilterSimpleList", "Filters initial scrolling exception: ", e);
            }

            // The flag is cleared even after a failure, so the scroll is tried only once and never
            // again on later frames.
            pendingScroll = false;
        }

        super.onDraw(canvas);
    }

    public FilterSimpleList(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    public FilterSimpleList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    }



}
