package app.config;

import com.pollfish.internal.SurveyResult;

/**
 * Single-method callback giving a survey result together with a string and a Result2.Failure.
 */
public interface ResultCallback {
    void onResult(SurveyResult surveyResult, String str, Result2.Failure failure);
}
