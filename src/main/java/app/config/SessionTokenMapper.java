package app.config;

import app.config.Result2.Success;
import mapper.ResultMapper;

public final class SessionTokenMapper extends ResultMapper {

    public final AppConfig2 appConfig;

    public SessionTokenMapper(AppConfig2 appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Ignores its argument and always wraps appConfig.sessionInfo() in Success, whatever it
     * returns.
     */
    @Override
    public Result2 map(Object o) {
        DeviceSpecs sessionInfo = appConfig.sessionInfo();
        return new Success(sessionInfo);
    }

}
