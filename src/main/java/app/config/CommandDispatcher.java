/*
 * Runs as a SurveyUseCase on the given TaskExecutor and passes a reported error to the logger at
 * the level picked by the ordinal of params.type. A null params gives the Empty failure. Any
 * non-null params gives Success(Unit), whether or not anything was logged.
 */
package app.config;

import kotlin.Unit;

public final class CommandDispatcher extends SurveyUseCase<ReporterParams, Unit> {
    public final SurveyLogger logger;

    public CommandDispatcher(SurveyLogger logger, TaskExecutor taskExecutor) {
        super(taskExecutor);
        this.logger = logger;
    }

    @Override
    public StepResult<Unit> execute(ReporterParams params) {
        StepResult<Unit> result;
        if (params == null) {
            result = StepResult.Failure.Empty.INSTANCE;
        } else {
            // Ordinals 0 to 4 map to verbose, debug, info, warning and error in that order; any
            // other ordinal logs nothing but still succeeds.
            int ordinal = params.type.ordinal();
            if (ordinal == 0) {
                this.logger.logVerbose(params.error.getMessage(), params.error);
            } else if (ordinal == 1) {
                this.logger.logDebug(params.error.getMessage(), params.error);
            } else if (ordinal == 2) {
                this.logger.logInfo(params.error.getMessage(), params.error);
            } else if (ordinal == 3) {
                this.logger.logWarning(params.error.getMessage(), params.error);
            } else if (ordinal == 4) {
                this.logger.logError(params.error.getMessage(), params.error);
            }
            result = new StepResult.Success<>(Unit.INSTANCE);
        }
        return result;
    }
}
