/*
 * Stand-in for the survey service client's core (com.pollfish.internal.v_2 of its minified build),
 * which no registry serves: it holds the registry of event listeners and the survey session.
 */
package com.pollfish.internal;

import android.app.Activity;

import H2.L0_2;
import app.config.ListenerRegistry;
import app.config.ListenerRegistryImpl;
import survey.config.SurveyConfig;

public final class v_2 {

    private final ListenerRegistry events = new ListenerRegistryImpl();
    private final L0_2 session = new L0_2(events);

    public v_2(SurveyConfig config, Activity activity) {
    }

    public ListenerRegistry d() {
        return events;
    }

    public L0_2 f() {
        return session;
    }
}
