package app.config;

import com.pollfish.internal.LogLevel;

/**
 * Single-method callback giving a log level together with a string and a StepResult.Failure.
 */
public interface ResultCallback {
    void onResult(LogLevel level, String str, StepResult.Failure failure);
}
