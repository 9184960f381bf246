/*
 * Implements SurveyLogger by forwarding each call to one of two ResultCallback sinks given at
 * construction, passing the message and failure untouched.
 */
package app.config;

import com.pollfish.internal.LogLevel;

import app.config.StepResult.Failure;

/**
 * Info goes to infoLogger; error, warning and debug all go to errorLogger tagged LogLevel.ERROR.
 */
final public class LogDelegate implements SurveyLogger {

    public final ResultCallback infoLogger, errorLogger;

    public LogDelegate(
            ResultCallback infoLogger,
            ResultCallback errorLogger
    ) {
        this.infoLogger = infoLogger;
        this.errorLogger = errorLogger;
    }

    @Override
    public void logError(String message, Failure result) {
        errorLogger.onResult(LogLevel.ERROR, message, result);
    }

    @Override
    public void logWarning(String message, Failure result) {
        // Warnings are tagged ERROR, so a receiver cannot tell them apart from errors by level.
        errorLogger.onResult(LogLevel.ERROR, message, result);
    }

    @Override
    public void logInfo(String message, Failure result){
        infoLogger.onResult(LogLevel.INFO, message, result);
    }

    /**
     * Verbose messages are dropped, and neither callback runs.
     */
    @Override
    public void logVerbose(String message, Failure result) {

    }

    @Override
    public void logDebug(String message, Failure result){
        // Debug output likewise reaches errorLogger at ERROR level.
        errorLogger.onResult(LogLevel.ERROR, message, result);
    }

}
