/*
 * Stand-in for the survey service client's view holder, which no registry serves: the survey view on
 * one activity, shown and hidden by the project's ConfigListener (g, on the session's survey to show)
 * and StateListener (h, on the client's events).
 */
package com.pollfish.internal;

import android.view.ViewGroup;

import app.config.ConfigListener;
import app.config.ListenerRegistry;
import app.config.StateListener;

public final class SurveyViewHolder {

    public final SurveySession a;
    public final ListenerRegistry b;
    public final ConfigListener g;
    public final StateListener h;

    private final SurveyView view;

    @SuppressWarnings("unchecked")
    public SurveyViewHolder(SurveySession session, SurveyView view) {
        this.a = session;
        this.b = session.events;
        this.view = view;
        g = new ConfigListener(view);
        h = new StateListener(view);
        session.g().observers.add(g);
        b.addListener(h);
    }

    void remove() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
