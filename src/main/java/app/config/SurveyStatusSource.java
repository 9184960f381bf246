package app.config;

/**
 * Reports whether surveys are active and a status string, each wrapped in StepResult.
 */
public interface SurveyStatusSource {
    StepResult<Boolean> isActive();
    StepResult<String> statusMessage();
}
