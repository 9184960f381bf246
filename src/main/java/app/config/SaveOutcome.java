package app.config;

/**
 * A survey saved and ready to show; ConfigListener shows the survey view while one is set.
 */
public final class SaveOutcome {
}
