/*
 * Runs a batch of StepResult tasks on a fresh thread pool and reduces their outcomes to a single
 * StepResult<Unit>. Any Cancelled result makes the whole run Cancelled. Otherwise the run is
 * Success only when every task returned a non-null Success value. The remaining cases produce
 * either one distinct failure or a Composite of all failures. The pool is kept in executor only
 * while runAll is running.
 */
package app.config;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs StepResult-returning tasks in parallel and folds their outcomes into one StepResult<Unit>.
 */
public final class ParallelTaskRunner {

    public ExecutorService backgroundExecutor;

    public ExecutorService executor;

    /**
     * Bound to the main thread's looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <R> StepResult<Unit> runAll(List<? extends Callable<StepResult<R>>> tasks) {
        // One thread per task. An empty list makes newFixedThreadPool throw
        // IllegalArgumentException before the try block, so that exception reaches the caller.
        ExecutorService exec = Executors.newFixedThreadPool(tasks.size());
        this.executor = exec;
        StepResult result;
        try {
            if (exec != null) {
                // invokeAll blocks until every task has finished or the thread is interrupted. An
                // interrupt is turned into Cancelled below.
                List results = exec.invokeAll(tasks);
                // A single cancelled task cancels the whole run
                boolean anyCancelled = false;
                if (!(results instanceof Collection) || !results.isEmpty()) {
                    Iterator iterator = results.iterator();
                    while (iterator.hasNext()) {
                        Future future = (Future) iterator.next();
                        boolean cancelled = false;
                        try {
                            // An exception from get() is swallowed here and counts as "not
                            // cancelled".
                            Object value = future.get();
                            cancelled = value instanceof StepResult.Failure.Cancelled;
                        } catch (Exception e2) {
                        }
                        if (cancelled) {
                            anyCancelled = true;
                            break;
                        }
                    }
                }
                if (anyCancelled) {
                    result = StepResult.Failure.Cancelled.INSTANCE;
                } else {
                    // Success only if every task returned a non-null successful value
                    boolean allSucceeded = true;
                    if (!(results instanceof Collection) || !results.isEmpty()) {
                        Iterator it2 = results.iterator();
                        while (it2.hasNext()) {
                            Future future = (Future) it2.next();
                            boolean success = false;
                            try {
                                Object value = future.get();
                                // A Success holding null counts as a failure for this check. So
                                // does a get() that throws.
                                success = value instanceof StepResult.Success && ((StepResult.Success) value).value != null;
                            } catch (Exception e3) {
                            }
                            if (!success) {
                                allSucceeded = false;
                                break;
                            }
                        }
                    }
                    if (allSucceeded) {
                        result = new StepResult.Success<>(Unit.INSTANCE);
                    } else {
                        List failureFutures = new ArrayList();
                        Iterator it3 = results.iterator();
                        while (it3.hasNext()) {
                            Future element = (Future) it3.next();
                            // Unlike the two passes above, an exception from get() here propagates
                            // and becomes a Thrown result.
                            StepResult res = (StepResult) element.get();
                            if (res instanceof StepResult.Failure) {
                                failureFutures.add(element);
                            }
                        }
                        List failures = new ArrayList();
                        Iterator iterator2 = failureFutures.iterator();
                        while (iterator2.hasNext()) {
                            Object futureResult = ((Future) iterator2.next()).get();
                            StepResult.Failure failure = null;
                            if (futureResult instanceof StepResult.Failure) {
                                failure = (StepResult.Failure) futureResult;
                            }
                            if (failure != null) {
                                failures.add(failure);
                            }
                        }
                        HashSet distinctFailures = new HashSet(failures);
                        // Failures are compared with equals and hashCode. If A succeeds and B and
                        // C return equal failures, that one failure is returned. Otherwise
                        // Composite keeps every failure, duplicates included. If the only
                        // non-success was a null-valued Success, the list is empty and an empty
                        // Composite results.
                        result = distinctFailures.size() == 1 ? (StepResult.Failure) kotlin.collections.CollectionsKt.first(distinctFailures) : new StepResult.Failure.Composite(failures);
                    }
                }
            } else {
                result = null;
            }
            if (result == null) {
                // A null result is mapped to Cancelled through the InterruptedException handler.
                throw new InterruptedException();
            }
        } catch (InterruptedException e) {
            result = StepResult.Failure.Cancelled.INSTANCE;
        } catch (Exception e) {
            result = new StepResult.Failure.Thrown(e);
        }
        // The pool's threads end once its tasks are done. Cleared on every path that returns
        // normally.
        exec.shutdown();
        // The pool reference is dropped after shutdown, so the field is non-null only while a run
        // is in progress.
        this.executor = null;
        return result;
    }
}
