/*
 * Builds and posts a JSON request body for a SurveyRequest, running as a SurveyUseCase on a
 * TaskExecutor. The mapper first turns the request's config into BaseParams, and a failure there
 * is returned unchanged. The params fill a JSON object that is merged with the request's own data,
 * parsed as JSON, and the result is posted to the request's URL through the store's delegate. Any
 * exception while building or posting becomes a RequestFailure that carries the URL, the data and
 * the exception.
 */
package app.config;

import app.json.JsonUtils;
import kotlin.Unit;
import mapper.ResultMapper;

import org.json.JSONObject;

public final class SurveyJsonRequest extends SurveyUseCase<SurveyRequest, Unit> {
    /**
     * Its delegate is cast to SurveyApi on each call, so it must hold one.
     */
    public final ResourceStoreAdapter store;
    /**
     * Must map an AppConfig to a Success holding BaseParams, or else return a Failure.
     */
    public final ResultMapper mapper;

    public SurveyJsonRequest(ResourceStoreAdapter resourceStoreAdapter, ResultMapper resultMapper, TaskExecutor taskExecutor) {
        super(taskExecutor);
        this.store = resourceStoreAdapter;
        this.mapper = resultMapper;
    }

    @Override
    public StepResult<Unit> execute(SurveyRequest surveyRequest) {
        StepResult result;
        if (surveyRequest == null) {
            result = StepResult.Failure.Empty.INSTANCE;
        } else {
            result = this.mapper.map(surveyRequest.getConfig());
            if (!(result instanceof StepResult.Failure)) {
                BaseParams params = (BaseParams) ((StepResult.Success) result).value;
                // URL and data are read before the try so that the failure below can report them.
                String url = surveyRequest.getUrl();
                String data = surveyRequest.getData();
                try {
                    SurveyApi client = (SurveyApi) store.delegate;
                    // opt_out goes out as a string, so true is sent as "true".
                    String optOut = String.valueOf(params.optOut);
                    JSONObject object = new JSONObject();
                    object.put("api_key", params.apiKey);
                    object.put("device_id", params.deviceId);
                    JsonUtils.putIfNotNull(object, "survey_format", params.surveyFormat);
                    JsonUtils.putIfNotNull(object, "survey_id", params.surveyId);
                    JsonUtils.putIfNotNull(object, "request_uuid", params.requestUuid);
                    object.put("version", params.version);
                    object.put("debug", params.debug);
                    object.put("timestamp", params.timestamp);
                    object.put("click_id", params.clickId);
                    object.put("encryption", params.encryption);
                    object.put("opt_out", optOut);
                    JSONObject body;
                    // An empty string gives an empty body; a null data throws here, and the catch
                    // below turns that into a RequestFailure.
                    if (data.length() > 0) {
                        // Data that is not a valid JSON object throws JSONException, which also
                        // ends in the catch below.
                        body = new JSONObject(data);
                    } else {
                        body = new JSONObject();
                    }
                    JsonUtils.merge(body, object);
                    result = client.post(url, body.toString());
                } catch (Exception e2) {
                    result = new StepResult.Failure.RequestFailure(url, data, e2);
                }
            }
        }
        return result;
    }
}
