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
    public final ClientInfo config;

    public BaseParamsMapper(ResultMapper deviceSource, ResultMapper sessionSource, ClientInfo config) {
        this.deviceSource = deviceSource;
        this.sessionSource = sessionSource;
        this.config = config;
    }

    @Override
    public StepResult map(Object o) {
        AppConfig request = (AppConfig) o;

        if (request == null) return Failure.Empty.INSTANCE;

        // Session is read before device; a session failure returns at once and the device source
        // is never invoked.
        StepResult userId = ResultMapper.invoke(sessionSource);

        if (userId instanceof Failure) return ((Failure) userId);

        SessionEvents userIdData = (SessionEvents) ((Success) userId).value;

        StepResult deviceResult = ResultMapper.invoke(deviceSource);

        if (deviceResult instanceof Failure) return ((Failure) deviceResult);

        FrameworkInfo deviceInfo = (FrameworkInfo) ((Success) deviceResult).value;
        String apiKey = request.apiKey;
        String clientIp = userIdData.deviceId;
        Integer surveyFormat = request.surveyFormat;
        Integer navigationTime = request.surveyId;
        String profile = request.requestUuid;
        int viewDepth = deviceInfo.sdkVersion;
        // The debug flag is the inverse of releaseMode.
        boolean eventType = !request.releaseMode;
        String deviceModel = config.userAgent();
        String userAgent = request.clickId;
        boolean language = userIdData.optOut;

        // Arguments are positional and the local names do not match what they hold, so keep this
        // order; encryption is always "no_encrypt".
        BaseParams requestData = new BaseParams(apiKey, clientIp, surveyFormat, navigationTime, profile, viewDepth, eventType, deviceModel, userAgent, "no_encrypt", language);

        return new Success(requestData);
    }
}
