package app.config;

import app.config.Result2.Success;
import mapper.ResultMapper;

public final class VoidSessionMapper extends ResultMapper {

    public final BuildInfo sessionSource;

    public VoidSessionMapper(BuildInfo sessionSource) {
        this.sessionSource = sessionSource;
    }

    /**
     * Ignores its argument and always returns Success with the build info's app info.
     */
    @Override
    public Result2 map(Object o) {

        FrameworkInfo sessionInfo = sessionSource.frameworkInfo();

        return new Success(sessionInfo);
    }
}
