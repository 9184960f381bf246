package app.config;

import mapper.ResultMapper;
import app.task.MapperTask;

import com.pollfish.builder.Platform;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The first constructor sets kind 0, asset loading; the second sets kind 1, request parameter
 * building.
 */
public final class SurveyRequestMapper extends ResultMapper {

    public final int kind;

    public final ResultMapper mapper;
    public final Object source;
    public final Object support;

    public SurveyRequestMapper(ResourcePair bridgeResourceHandler, ResultMapper mapper, TaskExecutor taskExecutor) {
        this.kind = 0;
        this.source = bridgeResourceHandler;
        this.mapper = mapper;
        this.support = taskExecutor;
    }

    @Override
    public final Result2 map(Object obj) {
        switch (this.kind) {
            case 0:
                List<Asset> assets = (List) obj;
                if (assets == null) {
                    return Result2.Failure.Empty.INSTANCE;
                }
                TaskExecutor taskExecutor = (TaskExecutor) this.support;
                // For a collection this is its size; 10 is only the fallback.
                int capacity = CollectionsKt.collectionSizeOrDefault(assets, 10);
                ArrayList arrayList = new ArrayList(capacity);
                for (Asset asset : assets) {
                    // Each asset becomes a kind-2 MapperTask bound to this mapper.
                    arrayList.add(new MapperTask(this, asset, 2));
                }
                Result2 result = taskExecutor.runner.runAll(arrayList);
                // Only continue with the mapper once every asset task succeeded
                if ((result instanceof Result2.Success ? (Result2.Success) result : null) == null) {
                    return (Result2.Failure) result;
                }
                // The original asset list, not the task results, is handed on.
                return this.mapper.map(assets);
            default:
                AppConfig clientParams = (AppConfig) obj;
                if (clientParams == null) {
                    return Result2.Failure.Empty.INSTANCE;
                }
                // Source maps the config to BaseParams; a failure here stops before the specs
                // mapper is called.
                Result2 futureResultParams = ((ResultMapper) this.source).map(clientParams);
                if (futureResultParams instanceof Result2.Failure) {
                    return futureResultParams;
                }
                BaseParams params = (BaseParams) ((Result2.Success) futureResultParams).value;
                // The specs mapper takes no input, so null is passed.
                Result2 futureResultSpecs = this.mapper.map(null);
                if (futureResultSpecs instanceof Result2.Failure) {
                    return futureResultSpecs;
                }
                DeviceSpecs specs = (DeviceSpecs) ((Result2.Success) futureResultSpecs).value;
                String str = clientParams.apiKey;
                boolean z = clientParams.offerwall;
                Platform platform = clientParams.platform;
                boolean z2 = clientParams.rewardMode;
                // 0 for no position, else one above the Position's ordinal
                int i2 = clientParams.position == null ? 0 : PositionOrdinalMap.$SwitchMap$com$pollfish$builder$Position[clientParams.position.ordinal()];
                String storeName = ((BuildInfo) this.support).storeName();
                return new Result2.Success(new ConfigRequestParams(str, specs, params, z, z2, platform, storeName, i2));
        }
    }

    public SurveyRequestMapper(ResultMapper mapper, ResultMapper mapper2, BuildInfo buildFlavor) {
        this.kind = 1;
        this.mapper = mapper;
        this.source = mapper2;
        this.support = buildFlavor;
    }
}
