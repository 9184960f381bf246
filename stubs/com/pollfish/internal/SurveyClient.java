/*
 * Stand-in for the survey service client's core, which no registry serves: it holds the registry of
 * event listeners, the survey session, the survey server's stand-in and the survey view on the
 * activity the client is bound to.
 */
package com.pollfish.internal;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import app.config.AppConfig;
import app.config.IndicatorConfig;
import app.config.ListenerRegistry;
import app.config.ListenerRegistryImpl;
import app.config.ParallelTaskRunner;
import app.config.TaskExecutor;
import survey.config.SurveyConfig;

public final class SurveyClient {

    /**
     * The survey view on the bound activity.
     */
    public SurveyViewHolder viewHolder;

    private final ListenerRegistry events = new ListenerRegistryImpl();
    private final SurveySource source = new SurveySource();
    private final SurveySession session = new SurveySession(events, source);

    /**
     * Sets the client up the way PollfishSurveyManager sets it up again for a later activity.
     */
    public SurveyClient(SurveyConfig config, Activity activity) {
        if (TaskExecutor.sampleQueue == null) {
            TaskExecutor.sampleQueue = new ParallelTaskRunner();
        }
        AppConfig params = SurveySetup.toAppConfig(config, (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
        source.applyConfig(params);
        session.applyConfig(params);
        SurveySetup.indicator = new IndicatorConfig(params.position, params.padding);
        SurveySetup.session = session;
        viewHolder = SurveySetup.addSurveyView(activity, null);
    }

    /**
     * Binds the client to another activity: the survey view left on the earlier one is taken off it.
     */
    public void bind(Activity activity) {
        if (viewHolder != null) {
            viewHolder.remove();
        }
    }

    public SurveySource getSource() {
        return source;
    }

    public ListenerRegistry getEvents() {
        return events;
    }

    public SurveySession getSession() {
        return session;
    }
}
