package app.config

import com.pollfish.internal.SurveyResult

/**
 * Pairs a request failure with its type so the error-reporting use case can receive both.
 */
data class ReporterParams(
    @JvmField val type: SurveyResult,
    @JvmField val error: Result2.Failure
)
