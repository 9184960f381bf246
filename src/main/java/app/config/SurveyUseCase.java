package app.config;

/**
 * Base for use cases that take P and return StepResult<R>; it holds the executor.
 */
public abstract class SurveyUseCase<P, R> {

    public final TaskExecutor executor;

    public SurveyUseCase(TaskExecutor executor) {
        this.executor = executor;
    }

    public abstract StepResult<R> execute(P param);

}
