/*
 * Maps inputs in one of two ways, and the constructor used fixes the kind. Kind 0 takes a list of
 * assets, runs one MapperTask per asset through the executor's runner, and passes the same list on
 * to the next mapper only if the runner succeeded. Kind 1 builds ConfigRequestParams from an
 * AppConfig, BaseParams from the params mapper, DeviceSpecs from the second mapper and the store
 * name from BuildInfo. A failure at any step is returned at once, and the later steps don't run.
 */
package app.config;

import mapper.ResultMapper;
import app.task.MapperTask;

import com.pollfish.builder.Platform;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SurveyRequestMapper extends ResultMapper {

    /**
     * 0 from the ResourcePair constructor and 1 from the BuildInfo constructor; map's default case
     * handles 1.
     */
    public final int kind;

    /**
     * In kind 0, the mapper that receives the asset list; in kind 1, the mapper called with null
     * that must give DeviceSpecs.
     */
    public final ResultMapper mapper;
    public final Object source;
    /**
     * TaskExecutor for kind 0, BuildInfo for kind 1; map casts it to match.
     */
    public final Object support;

    public SurveyRequestMapper(ResourcePair resources, ResultMapper mapper, TaskExecutor taskExecutor) {
        this.kind = 0;
        this.source = resources;
        this.mapper = mapper;
        this.support = taskExecutor;
    }

    @Override
    public final StepResult map(Object obj) {
        switch (this.kind) {
            case 0:
                List<Asset> assets = (List) obj;
                if (assets == null) {
                    return StepResult.Failure.Empty.INSTANCE;
                }
                TaskExecutor taskExecutor = (TaskExecutor) this.support;
                // For a List this is its size, so three assets give an ArrayList with room for
                // three tasks.
                int capacity = CollectionsKt.collectionSizeOrDefault(assets, 10);
                ArrayList arrayList = new ArrayList(capacity);
                for (Asset asset : assets) {
                    // Each task holds this mapper and one asset with task kind 2.
                    arrayList.add(new MapperTask(this, asset, 2));
                }
                StepResult result = taskExecutor.runner.runAll(arrayList);
                // Only continue with the mapper once every asset task succeeded
                if (!(result instanceof StepResult.Success)) {
                    return (StepResult.Failure) result;
                }
                return this.mapper.map(assets);
            default:
                AppConfig clientParams = (AppConfig) obj;
                if (clientParams == null) {
                    return StepResult.Failure.Empty.INSTANCE;
                }
                // BaseParams come first; if they fail, the specs mapper is never called.
                StepResult futureResultParams = ((ResultMapper) this.source).map(clientParams);
                if (futureResultParams instanceof StepResult.Failure) {
                    return futureResultParams;
                }
                BaseParams params = (BaseParams) ((StepResult.Success) futureResultParams).value;
                // The specs mapper gets null as its input, so it must not depend on one.
                StepResult futureResultSpecs = this.mapper.map(null);
                if (futureResultSpecs instanceof StepResult.Failure) {
                    return futureResultSpecs;
                }
                DeviceSpecs specs = (DeviceSpecs) ((StepResult.Success) futureResultSpecs).value;
                String apiKey = clientParams.apiKey;
                boolean offerwall = clientParams.offerwall;
                Platform platform = clientParams.platform;
                boolean rewardMode = clientParams.rewardMode;
                // 0 for no position, else one above the Position's ordinal
                int position = clientParams.position == null ? 0 : PositionOrdinalMap.BY_ORDINAL[clientParams.position.ordinal()];
                String storeName = ((BuildInfo) this.support).storeName();
                return new StepResult.Success(new ConfigRequestParams(apiKey, specs, params, offerwall, rewardMode, platform, storeName, position));
        }
    }

    public SurveyRequestMapper(ResultMapper mapper, ResultMapper paramsMapper, BuildInfo buildInfo) {
        this.kind = 1;
        this.mapper = mapper;
        this.source = paramsMapper;
        this.support = buildInfo;
    }
}
