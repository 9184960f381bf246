/*
 * Stand-in for the survey service client's view holder, which no registry serves: the survey view on
 * one activity, shown and hidden by the project's ConfigListener (on the session's survey to show) and
 * StateListener (on the client's events).
 */
package com.pollfish.internal;

import android.view.ViewGroup;

import app.config.ConfigListener;
import app.config.ListenerRegistry;
import app.config.StateListener;

public final class SurveyViewHolder {

    public final SurveySession session;
    public final ListenerRegistry events;
    public final ConfigListener configListener;
    public final StateListener stateListener;

    private final SurveyView view;

    @SuppressWarnings("unchecked")
    public SurveyViewHolder(SurveySession session, SurveyView view) {
        this.session = session;
        this.events = session.events;
        this.view = view;
        configListener = new ConfigListener(view);
        stateListener = new StateListener(view);
        session.getShownSurvey().observers.add(configListener);
        events.addListener(stateListener);
    }

    void remove() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
