package app.config;

import app.core.NoValue;

/**
 * Forwards a report entry to the logger at the level it carries.
 */
public final class CommandDispatcher extends SurveyUseCase<ReporterParams, NoValue> {
    public final SurveyLogger logger;

    public CommandDispatcher(SurveyLogger logger, TaskExecutor taskExecutor) {
        super(taskExecutor);
        this.logger = logger;
    }

    @Override
    public Result2<NoValue> execute(ReporterParams reporterParams) {
        ReporterParams params = reporterParams;
        Result2<NoValue> result;
        // A null request gives Empty and logs nothing.
        if (params == null) {
            result = Result2.Failure.Empty.INSTANCE;
        } else {
            // Ordinals 0 to 4 map to verbose, debug, info, warning, error; any other ordinal logs
            // nothing but still succeeds.
            int ordinal = params.level.ordinal();
            if (ordinal == 0) {
                this.logger.verbose(params.entry.message(), params.entry);
            } else if (ordinal == 1) {
                this.logger.debug(params.entry.message(), params.entry);
            } else if (ordinal == 2) {
                this.logger.info(params.entry.message(), params.entry);
            } else if (ordinal == 3) {
                this.logger.warning(params.entry.message(), params.entry);
            } else if (ordinal == 4) {
                this.logger.error(params.entry.message(), params.entry);
            }
            result = new Result2.Success<>(NoValue.INSTANCE);
        }
        return result;
    }
}
