package app.config;

/**
 * Reports whether surveys are active and a status string, each wrapped in Result2.
 */
public interface SurveyStatusSource {
    Result2<Boolean> isActive();
    Result2<String> statusMessage();
}
