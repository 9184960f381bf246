/*
 * Maps a SurveyRequest into a ConfigRequestBody wrapped in Success, combining the client's version
 * and API key, the request config's requestNumber and indicator, and the build's versionCode. A
 * null request gives the shared Empty failure, and the boolean argument is always false here.
 */
package app.config;

import app.config.StepResult.Failure;
import app.config.StepResult.Success;
import mapper.ResultMapper;

public final class ConfigRequestMapper extends ResultMapper {

    public final ClientInfo clientInfo;
    public final BuildInfo buildInfo;

    public ConfigRequestMapper(ClientInfo clientInfo, BuildInfo buildInfo) {
        this.clientInfo = clientInfo;
        this.buildInfo = buildInfo;
    }

    @Override
    public StepResult map(Object o) {
        // An argument that is not a SurveyRequest throws ClassCastException before the null check.
        SurveyRequest request = (SurveyRequest) o;

        if (request == null) return Failure.Empty.INSTANCE;

        int nonce = clientInfo.version();
        String apiKey = clientInfo.apiKey();
        int requestUUID = request.getConfig().requestNumber;
        String indicator = request.getConfig().indicator;
        int versionCode = buildInfo.versionCode();

        ConfigRequestBody result = new ConfigRequestBody(
                nonce, apiKey, requestUUID, indicator, false, versionCode
        );

        return new Success(result);
    }
}
