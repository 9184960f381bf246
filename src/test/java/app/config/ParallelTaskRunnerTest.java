/*
 * Checks how ParallelTaskRunner.runAll folds the results of tasks run on its own pool: successes
 * become Success(Unit), equal failures collapse to one, different ones to a Composite in task
 * order, Cancelled beats any other failure, and a throwing task becomes Thrown.
 */
package app.config;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.StepResult.Failure;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParallelTaskRunnerTest {

    private final ParallelTaskRunner runner = new ParallelTaskRunner();
    private final Failure thrown = new Failure.Thrown(new IOException("disk"));

    private static Callable<StepResult<Object>> returning(StepResult result) {
        return () -> result;
    }

    @Test
    public void successesFoldIntoUnitAndEqualFailuresIntoOne() {
        // A one-element array, because the lambda may only capture effectively final locals but
        // must hand the pool out.
        final ExecutorService[] pool = new ExecutorService[1];
        Callable<StepResult<Object>> seeing = () -> {
            pool[0] = runner.executor;
            return new StepResult.Success<>("b");
        };
        assertSame(Unit.INSTANCE, ((StepResult.Success) runner.runAll(asList(
                returning(new StepResult.Success<>("a")), seeing))).value);
        // The executor field is cleared once runAll returns.
        assertNull(runner.executor);
        // its threads end: the pool of the run is shut down
        assertTrue(pool[0].isShutdown());
        // The two Thrown results share one throwable and count as equal, so the very first
        // instance comes back and the Success in between is ignored.
        assertSame(thrown, runner.runAll(asList(returning(thrown), returning(new StepResult.Success<>("a")),
                returning(new Failure.Thrown(thrown.throwable)))));
    }

    @Test
    public void differentFailuresFoldIntoCompositeAndCancelledWins() {
        assertEquals(asList(Failure.Empty.INSTANCE, thrown), ((Failure.Composite) runner.runAll(asList(
                returning(Failure.Empty.INSTANCE), returning(thrown)))).failures);
        assertSame(Failure.Cancelled.INSTANCE, runner.runAll(asList(returning(thrown), returning(Failure.Cancelled.INSTANCE))));
    }

    @Test
    public void aThrowingTaskEndsTheRunAsThrown() {
        Callable<StepResult<Object>> throwing = () -> {
            throw new IllegalStateException();
        };
        StepResult result = runner.runAll(asList(returning(Failure.Empty.INSTANCE), throwing));
        // The thrown IllegalStateException is not reported directly but wrapped in an
        // ExecutionException.
        assertTrue(((Failure.Thrown) result).throwable instanceof ExecutionException);
    }
}
