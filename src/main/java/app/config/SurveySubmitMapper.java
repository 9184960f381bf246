/*
 * Turns a SurveyRequest into a SurveyPair of survey payload and config body. It checks the session
 * source and maps the request's config to ConfigRequestParams. It flattens those params, their
 * base params and device specs into one JSON string and sends it through the API in
 * requestSource's holder. It parses the text reply for the request's position, then pairs that
 * payload with the config source's result. Each stage passes its Failure back unchanged, and
 * exceptions while building, sending or parsing become Failure values instead of escaping.
 */
package app.config;

import java.util.Objects;

import org.json.JSONObject;

import app.config.StepResult.Failure;
import app.config.StepResult.Success;
import app.json.JsonUtils;
import mapper.ResultMapper;

public final class SurveySubmitMapper extends ResultMapper {

    public final ApiSource requestSource;
    public final ResultMapper configSource;
    public final ResultMapper sessionSource;
    public final ResultMapper surveySource;

    public SurveySubmitMapper(
            ApiSource requestSource, ResultMapper configSource,
            ResultMapper sessionSource, ResultMapper surveySource
    ) {
        this.requestSource = requestSource;
        this.configSource = configSource;
        this.sessionSource = sessionSource;
        this.surveySource = surveySource;
    }

    @Override
    public StepResult map(Object o) {
        SurveyRequest request = (SurveyRequest) o;

        if (request == null) return Failure.Empty.INSTANCE;

        // The session result is only checked for failure, and its Success value is never used.
        StepResult deviceResult = ResultMapper.invoke(sessionSource);

        if (deviceResult instanceof Failure) return (Failure) deviceResult;

        StepResult paramsResult = surveySource.map(request.getConfig());

        if (paramsResult instanceof Success) {

            ConfigRequestParams params = (ConfigRequestParams) ((Success) paramsResult).value;

            // The holder is read on every call, so the API used is whatever it holds now.
            // requireNonNull sits outside the try blocks, so a null holder throws to the caller
            // instead of becoming a Failure.
            ValueHolder holder = (ValueHolder) requestSource.holder;

            Objects.requireNonNull(holder);

            StepResult payloadResult;
            // The labelled block lets the first catch exit with payloadResult set, skipping the
            // parse stage, so payloadResult is assigned on every path out.
            fetch:
            {
                StepResult stringResult;
                try {
                    boolean offerwall = params.offerwall;
                    int position = params.position;
                    // 0 marks a missing position, the others are one above the index that is sent
                    if (position == 0) {
                        // Thrown inside the try, so a zero position ends as Failure.Thrown and
                        // nothing is sent.
                        throw new NullPointerException();
                    }
                    // Only the local copy changes while params.position keeps the original, so 3
                    // is sent as 2.
                    position--;
                    boolean rewardMode = params.rewardMode;
                    int platform = params.platform.getValue();
                    BaseParams baseParams = params.baseParams;
                    String apiKey = baseParams.apiKey;
                    String deviceId = baseParams.deviceId;
                    Integer surveyFormat = baseParams.surveyFormat;
                    Integer surveyId = baseParams.surveyId;
                    String requestUuid = baseParams.requestUuid;
                    int version = baseParams.version;
                    boolean debug = baseParams.debug;
                    String timestamp = baseParams.timestamp;
                    String clickId = baseParams.clickId;
                    String encryption = baseParams.encryption;
                    // optOut is sent as a string, unlike the typed fields around it.
                    String optOut = String.valueOf(baseParams.optOut);

                    JSONObject baseJson = new JSONObject();

                    baseJson.put("api_key", apiKey);
                    baseJson.put("device_id", deviceId);
                    // These three keys are omitted when their values are null. With org.json, the
                    // plain put calls below also drop a key whose value is null.
                    JsonUtils.putIfNotNull(baseJson, "survey_format", surveyFormat);
                    JsonUtils.putIfNotNull(baseJson, "survey_id", surveyId);
                    JsonUtils.putIfNotNull(baseJson, "request_uuid", requestUuid);
                    baseJson.put("version", version);
                    baseJson.put("debug", debug);
                    baseJson.put("timestamp", timestamp);
                    baseJson.put("click_id", clickId);
                    baseJson.put("encryption", encryption);
                    baseJson.put("opt_out", optOut);

                    DeviceSpecs sessionInfo = params.deviceSpecs;
                    DeviceSpecsSerializer deviceJSON = new DeviceSpecsSerializer(sessionInfo);
                    JSONObject deviceSpecs = deviceJSON.toJson();

                    JSONObject finalRaw = new JSONObject();

                    finalRaw.put("offerwall", offerwall);
                    finalRaw.put("position", position);
                    finalRaw.put("reward_mode", rewardMode);
                    finalRaw.put("platform", platform);
                    JsonUtils.merge(finalRaw, baseJson);
                    JsonUtils.merge(finalRaw, deviceSpecs);
                    JsonUtils.merge(finalRaw, null);
                    JsonUtils.merge(finalRaw, null);

                    String rawData = finalRaw.toString(0);

                    stringResult = ((SurveyApi) holder.value).fetchText(rawData);
                } catch (Exception e) {
                    payloadResult = new Failure.Thrown(e);
                    break fetch;
                }
                try {
                    if (stringResult instanceof Success) {
                        String response = (String) ((Success) stringResult).value;
                        // The reply is searched with the unchanged 1-based params.position, not
                        // the index written to the body.
                        SurveyPayload data = ResponseParser.parse(response).forPosition(params.position);
                        payloadResult = new Success(data);
                    } else {
                        payloadResult = (Failure) stringResult;
                    }
                } catch (Exception e) {
                    // Parse errors keep the raw response text as the message. An empty string is
                    // used when the result was not a Success or its text was null.
                    Success success = stringResult instanceof Success ? (Success) stringResult : null;
                    String message;
                    if (success == null || (message = (String) success.value) == null) {
                        message = "";
                    }
                    payloadResult = new Failure.ThrownWithMessage(message, e);
                }
            }

            if (payloadResult instanceof Success) {
                SurveyPayload payload = (SurveyPayload) ((Success) payloadResult).value;
                // Config is mapped only after a payload is obtained, so a config failure discards
                // the fetched payload.
                StepResult configResult = configSource.map(request);
                if (configResult instanceof Success) {
                    ConfigRequestBody config = (ConfigRequestBody) ((Success) configResult).value;
                    return new Success(new SurveyPair(payload, config));
                }
                return (Failure) configResult;
            }

            return (Failure) payloadResult;

        } else {
            return (Failure) paramsResult;
        }
    }
}
