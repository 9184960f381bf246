package app.config

import com.pollfish.internal.g3_2

/**
 * Pairs a request failure with its type so the error-reporting use case can receive both.
 */
data class ReporterParams(
    val type: g3_2,
    val error: RequestResult.Failure
)
