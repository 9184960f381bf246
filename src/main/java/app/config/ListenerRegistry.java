/*
 * Contract for registering, querying, removing and notifying observers of SurveyEvent values.
 */
package app.config;

public interface ListenerRegistry {
    void addListener(ValueObservable.Observer<SurveyEvent> listener);
    boolean hasListener(ValueObservable.Observer<SurveyEvent> listener);
    void removeListener(ValueObservable.Observer<SurveyEvent> listener);
    void notifyListeners(SurveyEvent event);
}
