/*
 * Task that returns owner.fallbackSource's result for the request's fallback assets. It has no
 * state of its own and does not wrap the result, so it fits an executor batch.
 */
package app.config;

import java.util.concurrent.Callable;

/**
 * call() returns the result of fetching payload.fallbackAssets through owner.fallbackSource,
 * unchanged.
 */
public final class PrimaryFetchTask implements Callable {

    public final SurveyLoadUseCase owner;

    public final SurveyPair request;

    public PrimaryFetchTask(SurveyLoadUseCase owner, SurveyPair request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object call() {
        // Reads owner.fallbackSource at call time, not at construction.
        return owner.fallbackSource.map(request.payload.fallbackAssets);
    }
}
