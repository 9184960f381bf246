package app.config;

/**
 * Event of the survey client, passed to the ListenerRegistry's listeners.
 */
public interface SurveyEvent {
}
