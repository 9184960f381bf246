/*
 * Pairs a log level with the failed step result being reported.
 */
package app.config

import com.pollfish.internal.LogLevel

data class ReporterParams(
    @JvmField val type: LogLevel,
    @JvmField val error: StepResult.Failure
)
