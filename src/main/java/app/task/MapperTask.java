/*
 * A Callable that copies one asset from one store into another, so the copy can run on an
 * executor.
 */
package app.task;

import app.config.Asset;
import app.config.ResourcePair;
import app.config.StepResult;
import app.config.SurveyRequestMapper;

import java.util.concurrent.Callable;

/**
 * Loads one asset for an asset-loading SurveyRequestMapper: reads it from the pair's secondary store
 * and saves it in the primary one.
 */
public final class MapperTask implements Callable<StepResult> {

    public final SurveyRequestMapper owner;
    public final Asset asset;
    public final int kind;

    public MapperTask(SurveyRequestMapper owner, Asset asset, int kind) {
        this.owner = owner;
        this.asset = asset;
        this.kind = kind;
    }

    @Override
    public StepResult call() {
        // Assumes the owner's source is a ResourcePair; anything else makes this cast throw
        // ClassCastException.
        ResourcePair stores = (ResourcePair) owner.source;
        StepResult file = stores.secondary.getFile(asset);
        if (file instanceof StepResult.Failure) {
            // A failed read is returned as is, and nothing is written to the primary store.
            return file;
        }
        // Whatever putFile returns, success or failure, becomes the task's result.
        return stores.primary.putFile(asset, (byte[]) ((StepResult.Success) file).value);
    }
}
