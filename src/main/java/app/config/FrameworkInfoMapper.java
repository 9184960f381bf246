/*
 * Adapts BuildInfo to ResultMapper. Its Success carries a FrameworkInfo, the type BaseParamsMapper
 * expects from its device source, and that value is never wrapped in a Failure.
 */
package app.config;

import app.config.StepResult.Success;
import mapper.ResultMapper;

public final class FrameworkInfoMapper extends ResultMapper {

    public final BuildInfo sessionSource;

    public FrameworkInfoMapper(BuildInfo sessionSource) {
        this.sessionSource = sessionSource;
    }

    /**
     * Ignores its argument and always returns Success with the build info's app info.
     */
    @Override
    public StepResult map(Object o) {

        FrameworkInfo sessionInfo = sessionSource.frameworkInfo();

        return new Success(sessionInfo);
    }
}
