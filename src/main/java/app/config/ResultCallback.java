package app.config;

import com.pollfish.internal.LogLevel;

/**
 * Single-method callback giving a log level together with a string and a Result2.Failure.
 */
public interface ResultCallback {
    void onResult(LogLevel level, String str, Result2.Failure failure);
}
