package app.task;

import app.config.Asset;
import app.config.ResourcePair;
import app.config.Result2;
import app.config.SurveyRequestMapper;

import java.util.concurrent.Callable;

/**
 * Loads one asset for an asset-loading SurveyRequestMapper: reads it from the pair's secondary store
 * and saves it in the primary one.
 */
public final class MapperTask implements Callable<Result2> {

    public final SurveyRequestMapper owner;
    public final Asset asset;
    public final int kind;

    public MapperTask(SurveyRequestMapper owner, Asset asset, int kind) {
        this.owner = owner;
        this.asset = asset;
        this.kind = kind;
    }

    @Override
    public Result2 call() {
        ResourcePair stores = (ResourcePair) owner.source;
        Result2 file = stores.secondary.getFile(asset);
        if (file instanceof Result2.Failure) {
            return file;
        }
        return stores.primary.putFile(asset, (byte[]) ((Result2.Success) file).value);
    }
}
