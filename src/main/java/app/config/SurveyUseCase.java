package app.config;

/**
 * Base for use cases that take P and return Result2<R>; it holds the executor.
 */
public abstract class SurveyUseCase<P, R> {

    public final TaskExecutor executor;

    public SurveyUseCase(TaskExecutor executor) {
        this.executor = executor;
    }

    public abstract Result2<R> execute(P param);

}
