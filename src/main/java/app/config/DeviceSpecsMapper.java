/*
 * Adapts ClientInfo to the ResultMapper interface, so device specs can be fetched like any other
 * mapped step; it has no failure path of its own.
 */
package app.config;

import app.config.StepResult.Success;
import mapper.ResultMapper;

public final class DeviceSpecsMapper extends ResultMapper {

    public final ClientInfo clientInfo;

    public DeviceSpecsMapper(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Ignores its argument and always wraps clientInfo.deviceSpecs() in Success, whatever it
     * returns.
     */
    @Override
    public StepResult map(Object o) {
        DeviceSpecs deviceSpecs = clientInfo.deviceSpecs();
        return new Success(deviceSpecs);
    }

}
