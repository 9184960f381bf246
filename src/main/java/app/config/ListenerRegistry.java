package app.config;

/**
 * Adds, checks, removes and notifies SurveyEvent listeners.
 */
public interface ListenerRegistry {
    void addListener(ValueObservable.Listener<SurveyEvent> listener);
    boolean hasListener(ValueObservable.Listener<SurveyEvent> listener);
    void removeListener(ValueObservable.Listener<SurveyEvent> listener);
    void notifyListeners(SurveyEvent event);
}
