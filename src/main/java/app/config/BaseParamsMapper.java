/*
 * Turns an AppConfig into BaseParams by combining it with the results of two other mappers and the
 * client info. The session mapper supplies UserSettings (device id and opt-out) and the device
 * mapper supplies FrameworkInfo (SDK version). Each is called through ResultMapper.invoke and its
 * Success value is cast. Any Failure from either is returned unchanged in place of a result.
 */
package app.config;

import app.config.StepResult.Failure;
import app.config.StepResult.Success;
import mapper.ResultMapper;

/**
 * Builds BaseParams from the request plus session and device data.
 */
public final class BaseParamsMapper extends ResultMapper {

    public final ResultMapper deviceSource;
    public final ResultMapper sessionSource;
    public final ClientInfo clientInfo;

    public BaseParamsMapper(ResultMapper deviceSource, ResultMapper sessionSource, ClientInfo clientInfo) {
        this.deviceSource = deviceSource;
        this.sessionSource = sessionSource;
        this.clientInfo = clientInfo;
    }

    @Override
    public StepResult map(Object o) {
        // The cast throws ClassCastException for an argument that is not an AppConfig, so only
        // null reaches the Empty check below.
        AppConfig request = (AppConfig) o;

        if (request == null) return Failure.Empty.INSTANCE;

        // Session is read before device; a session failure returns at once and the device source
        // is never invoked.
        StepResult userId = ResultMapper.invoke(sessionSource);

        if (userId instanceof Failure) return ((Failure) userId);

        // Assumes the session mapper's Success always carries UserSettings; any other value makes
        // this cast throw.
        UserSettings userIdData = (UserSettings) ((Success) userId).value;

        StepResult deviceResult = ResultMapper.invoke(deviceSource);

        if (deviceResult instanceof Failure) return ((Failure) deviceResult);

        // Likewise assumes the device mapper yields FrameworkInfo, whose sdkVersion becomes the
        // version field.
        FrameworkInfo deviceInfo = (FrameworkInfo) ((Success) deviceResult).value;
        String apiKey = request.apiKey;
        String deviceId = userIdData.deviceId;
        Integer surveyFormat = request.surveyFormat;
        Integer surveyId = request.surveyId;
        String requestUuid = request.requestUuid;
        int version = deviceInfo.sdkVersion;
        // The debug flag is the inverse of releaseMode.
        boolean debug = !request.releaseMode;
        String userAgent = clientInfo.userAgent();
        String clickId = request.clickId;
        boolean optOut = userIdData.optOut;

        // The user agent goes in the timestamp slot; encryption is always "no_encrypt".
        BaseParams requestData = new BaseParams(apiKey, deviceId, surveyFormat, surveyId, requestUuid, version, debug, userAgent, clickId, "no_encrypt", optOut);

        return new Success(requestData);
    }
}
