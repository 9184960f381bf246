package app.config;

/**
 * Reports whether surveys are active and the user id, each wrapped in StepResult.
 */
public interface SurveyStatusSource {
    StepResult<Boolean> isActive();
    StepResult<String> userId();
}
