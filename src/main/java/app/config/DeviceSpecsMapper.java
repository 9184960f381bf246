package app.config;

import app.config.StepResult.Success;
import mapper.ResultMapper;

public final class DeviceSpecsMapper extends ResultMapper {

    public final ClientInfo appConfig;

    public DeviceSpecsMapper(ClientInfo appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Ignores its argument and always wraps appConfig.deviceSpecs() in Success, whatever it
     * returns.
     */
    @Override
    public StepResult map(Object o) {
        DeviceSpecs deviceSpecs = appConfig.deviceSpecs();
        return new Success(deviceSpecs);
    }

}
