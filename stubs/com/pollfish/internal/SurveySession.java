/*
 * Stand-in for the survey service client's session, which no registry serves: it asks the server's
 * stand-in for a survey, knows whether a received survey waits to be shown, shows and hides it, and
 * tells the listeners of each change.
 */
package com.pollfish.internal;

import app.config.AppConfig;
import app.config.ListenerRegistry;
import app.config.SaveOutcome;
import app.config.SurveyStateEvent;
import app.config.ValueObservable;
import survey.model.SurveyInfo;

public final class SurveySession {

    public final ListenerRegistry events;
    private final SurveySource source;
    /**
     * The survey to show: set while one is shown, null once it is hidden.
     */
    private final ValueObservable<SaveOutcome> outcome = new ValueObservable<>();
    /**
     * The survey received and not yet completed; null while there is none.
     */
    SurveyInfo received;
    boolean shown;

    public SurveySession(ListenerRegistry events, SurveySource source) {
        this.events = events;
        this.source = source;
    }

    public ValueObservable<SaveOutcome> getShownSurvey() {
        return outcome;
    }

    public boolean hasReceivedSurvey() {
        return received != null;
    }

    /**
     * A new configuration: a survey received under the old one no longer counts.
     */
    public void applyConfig(AppConfig config) {
        received = null;
    }

    /**
     * Asks for a survey: received (LoadedEvent) or none available (StoppedEvent).
     */
    public void requestSurvey() {
        received = source.request();
        events.notifyListeners(received != null ? new SurveyStateEvent.LoadedEvent(received) : SurveyStateEvent.StoppedEvent.INSTANCE);
    }

    /**
     * Shows the received survey; false when there is none.
     */
    public boolean showSurvey() {
        if (received == null) {
            return false;
        }
        shown = true;
        outcome.set(new SaveOutcome());
        events.notifyListeners(SurveyStateEvent.ShownEvent.INSTANCE);
        return true;
    }

    /**
     * Hides the survey if it is shown.
     */
    public void hideSurvey() {
        if (shown) {
            shown = false;
            outcome.set(null);
            events.notifyListeners(SurveyStateEvent.HiddenEvent.INSTANCE);
        }
    }

    /**
     * The survey view goes away with its activity, and a survey shown on it with it.
     */
    public void onViewRemoved() {
        shown = false;
    }

    public void close() {
        if (shown) {
            shown = false;
            events.notifyListeners(SurveyStateEvent.ClosedEvent.INSTANCE);
        }
    }

    public void complete() {
        if (shown) {
            SurveyInfo info = received;
            shown = false;
            received = null;
            source.completed(info);
            events.notifyListeners(new SurveyStateEvent.CompletedEvent(info));
        }
    }
}
