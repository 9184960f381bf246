/*
 * A Runnable that carries a callback together with its result, so the call can be made later on
 * another thread.
 */
package app.config;

import app.function.Callback;

/**
 * Hands a use case's result to its callback; TaskRunnable posts it to the main thread.
 */
public final class ResultDeliveryTask implements Runnable {

    public final Callback callback;
    public final Object result;
    public final int kind;

    public ResultDeliveryTask(Callback callback, Object result, int kind) {
        this.callback = callback;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The callback's return value is discarded, and run does nothing else.
        callback.invoke(result);
    }
}
