package app.config;

import app.function.Callback;
import kotlin.Unit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    public static TaskExecutor instance;
    public static ParallelTaskRunner sampleQueue;

    public final ParallelTaskRunner runner;

    public TaskExecutor(ParallelTaskRunner localQueue) {
        this.runner = localQueue;
    }

    /**
     * Runs the use case off the calling thread and delivers its result through onResult.
     */
    public final <P, R> void execute(SurveyUseCase<? super P, R> useCase, P p, Callback<? super StepResult<? extends R>, Unit> onResult) {
        TaskRunnable task = new TaskRunnable(useCase, p, this, onResult, 0);
        try {
            // Every call creates a new single-thread executor and replaces the runner's stored
            // reference. Its thread ends once the task is done.
            ExecutorService service = Executors.newSingleThreadExecutor();
            runner.executor = service;
            if (service != null) {
                // If scheduling throws, the exception is swallowed and onResult is never called.
                service.execute(task);
                service.shutdown();
            }
        } catch (Exception e) {
            // Failures while scheduling the task are ignored
        }
    }
}
