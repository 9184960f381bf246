/*
 * Logging contract with five levels, each taking a message and the Failure behind it.
 */
package app.config;

import app.config.StepResult.Failure;

public interface SurveyLogger {

    void logError(String message, Failure cause);
    void logWarning(String message, Failure cause);
    void logInfo(String message, Failure cause);
    void logVerbose(String message, Failure cause);
    void logDebug(String message, Failure cause);

}
