/*
 * Task that returns owner.secondarySource's result for the request's secondary assets. It adds no
 * handling of its own, so it fits an executor batch.
 */
package app.config;

import java.util.concurrent.Callable;

/**
 * call() returns the result of fetching payload.secondaryAssets through owner.secondarySource,
 * unchanged.
 */
public final class SecondaryFetchTask implements Callable {

    public final SurveyLoadUseCase owner;

    public final SurveyPair request;

    public SecondaryFetchTask(SurveyLoadUseCase owner, SurveyPair request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object call() {
        // Reads owner.secondarySource at call time, not at construction.
        return owner.secondarySource.map(request.payload.secondaryAssets);
    }
}
