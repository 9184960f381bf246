/*
 * Unit tests for the survey pipeline's mappers and reporters, built on fakes: fake() makes a
 * dynamic proxy whose handler answers every interface call, and most handlers append to calls so a
 * test can read back what was logged, fetched or sent. Mappers are wired by hand or from
 * returning() stubs, and their StepResult is unwrapped and checked, often by parsing the JSON the
 * fake SurveyApi received.
 */
package app.config;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.StepResult.Failure;
import app.config.StepResult.Success;

import com.pollfish.builder.Platform;
import com.pollfish.builder.Position;
import com.pollfish.internal.AssetType;
import com.pollfish.internal.LogLevel;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import mapper.ResultMapper;

import org.json.JSONObject;
import org.junit.Test;

public class SurveyPipelineTest {

    /**
     * JUnit makes a new test instance per method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private final DeviceSpecs specs = new DeviceSpecs("Pixel", null, "Google", "arm64", null, false, 35,
            "Tattoo", "com.example", "1.0", "7");

    /**
     * Proxy only implements interfaces, so type must be one; every method gets whatever the
     * handler returns, often null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Ignores its input and always yields the given result, standing in for an upstream step.
     */
    private static ResultMapper returning(StepResult result) {
        return new ResultMapper() {
            @Override
            public StepResult map(Object input) {
                return result;
            }
        };
    }

    private SurveyStatusSource status(StepResult<String> id) {
        // userId answers with the given result; every other method answers Success(true).
        return fake(SurveyStatusSource.class, (p, m, a) -> m.getName().equals("userId") ? id : new Success<>(true));
    }

    @Test
    public void commandDispatcherLogsAtTheLevelOfTheReport() {
        // List.add always returns true, so the ternary just records "method:first argument" and
        // returns null as the void log methods need.
        SurveyLogger logger = fake(SurveyLogger.class, (p, m, a) -> calls.add(m.getName() + ":" + a[0]) ? null : null);
        CommandDispatcher dispatcher = new CommandDispatcher(logger, null);
        Failure failure = new Failure.ThrownWithMessage("boom", new IOException());
        // Every level is reported with the same message; the expected list below fixes both the
        // level-to-method mapping and the enum's order.
        for (LogLevel level : LogLevel.values()) {
            assertSame(Unit.INSTANCE, ((Success) dispatcher.execute(new ReporterParams(level, failure))).value);
        }
        assertEquals(asList("logVerbose:boom", "logDebug:boom", "logInfo:boom", "logWarning:boom", "logError:boom"), calls);
        assertSame(Failure.Empty.INSTANCE, dispatcher.execute(null));
    }

    @Test
    public void assetBundleMapperKinds() {
        // Records each method name and answers Success of the first argument, or Success(null) for
        // a call with no arguments.
        ResourceStore store = fake(ResourceStore.class, (p, m, a) -> calls.add(m.getName()) ? new Success<>(a == null ? null : a[0]) : null);
        ResourcePair pair = new ResourcePair(store, null);
        Asset asset = new Asset("a.js", "https://host/a.js", AssetType.WEB_ASSET);
        List<Asset> given = new ArrayList<>(Collections.singletonList(asset));
        // Kind 0 appends an "/index.html" asset with an empty URL to the given assets.
        assertEquals(asList(asset, new Asset("/index.html", "", AssetType.WEB_ASSET)),
                ((Success) new AssetBundleMapper(pair, 0).map(given)).value);
        // The input list still has one element, so kind 0 built a new list instead of adding to
        // it.
        assertEquals(1, given.size());
        assertSame(Unit.INSTANCE, ((Success) new AssetBundleMapper(pair, 1).map(false)).value);
        new AssetBundleMapper(pair, 1).map(true);
        // Over the three kind 0 and kind 1 runs, the store is asked for exactly getFiles, then
        // getIndex.
        assertEquals(asList("getFiles", "getIndex"), calls);

        // Kind 2 builds UserSettings from the status source, taking deviceId from userId.
        UserSettings events = (UserSettings) ((Success) new AssetBundleMapper(status(new Success<>("device-1")), 2).map(null)).value;
        assertEquals("device-1", events.deviceId);
        assertTrue(events.optOut);
        assertSame(Failure.Cancelled.INSTANCE, new AssetBundleMapper(status((StepResult) Failure.Cancelled.INSTANCE), 2).map(null));
    }

    /**
     * Runs SurveySubmitMapper at the given position against a fake API that records each call and
     * answers the given text.
     */
    private StepResult submit(int position, String response) {
        BaseParams base = new BaseParams("key", "device-1", null, 12, "uuid", 116, true, "agent", "click", "no_encrypt", true);
        ConfigRequestParams params = new ConfigRequestParams("key", specs, base, false, true, Platform.NATIVE, "googleplay", position);
        SurveyApi api = fake(SurveyApi.class, (p, m, a) -> calls.add(m.getName() + ":" + a[0]) ? new Success<>(response) : null);
        return new SurveySubmitMapper(new ApiSource(new ValueHolder(api)), returning(new Success<>(new ConfigRequestBody(1, "key", 0, null, false, 116))),
                returning(new Success<>(null)), returning(new Success<>(params))).map(fake(SurveyRequest.class, (p, m, a) -> null));
    }

    @Test
    public void surveySubmitMapperSendsTheRegistrationAndParsesThePayloadForItsPosition() throws Exception {
        String asset = "{\"cache_path\":\"%s\",\"url_path\":\"https://host/%s\",\"file_type\":\"WEB_ASSET\"}";
        String response = "{\"web_url\":\"https://host/survey\",\"assets\":[" + String.format(asset, "a.js", "a.js")
                + "],\"positions\":{\"BOTTOM_RIGHT\":{\"assets\":[" + String.format(asset, "right.png", "right.png") + "]}}}";
        // Position 6 reads the BOTTOM_RIGHT entry under positions, whose asset becomes
        // secondaryAssets; the top-level assets become fallbackAssets.
        SurveyPair pair = (SurveyPair) ((Success) submit(6, response)).value;
        assertEquals("https://host/survey", pair.payload.webUrl);
        assertEquals(asList(new Asset("a.js", "https://host/a.js", AssetType.WEB_ASSET)), pair.payload.fallbackAssets);
        assertEquals("right.png", pair.payload.secondaryAssets.get(0).cachePath);
        assertEquals(116, pair.config.versionCode);

        // The first recorded call is fetchText; what follows its prefix is the JSON body sent.
        JSONObject sent = new JSONObject(calls.get(0).substring("fetchText:".length()));
        // Sent one lower than the position given: 6 goes out as 5.
        assertEquals(5, sent.getInt("position"));
        assertFalse(sent.getBoolean("offerwall"));
        assertEquals(0, sent.getInt("platform"));
        assertEquals("device-1", sent.getString("device_id"));
        assertFalse(sent.has("survey_format"));
        assertEquals(12, sent.getInt("survey_id"));
        assertEquals("true", sent.getString("opt_out"));
        assertEquals("Google", sent.getString("manufacturer"));
        assertFalse(sent.has("model"));
        // Position 1 has no entry under positions in the response, yet still yields a SurveyPair.
        assertTrue(((Success) submit(1, response)).value instanceof SurveyPair);

        // A response that is not JSON fails with the raw text as its message.
        Failure unparsed = (Failure) submit(6, "not json");
        assertEquals("not json", unparsed.getMessage());
        // Position 0 ends in a Thrown result holding a NullPointerException rather than the
        // exception escaping map().
        assertTrue(((Failure.Thrown) submit(0, response)).throwable instanceof NullPointerException);
    }

    @Test
    public void mappersChainedAsTheirConstructorsNameEachOtherSendTheConfigsRequest() throws Exception {
        AppConfig config = new AppConfig("config-key", true, true, false, Position.MIDDLE_RIGHT, 8, false, Platform.NATIVE,
                null, 12, null, "click", 3, null);
        ClientInfo app = fake(ClientInfo.class, (p, m, a) -> m.getName().equals("version") ? 2 : "app");
        // Records the raw body handed to the API and answers a minimal payload with no assets.
        SurveyApi api = fake(SurveyApi.class, (p, m, a) -> calls.add((String) a[0]) ? new Success<>("{\"web_url\":\"https://host/survey\",\"assets\":[]}") : null);
        ResultMapper session = returning(new Success<>(new UserSettings("device-1", false)));
        // The request parameters are built by real mappers from stubbed specs, framework info and
        // session, not by a stub.
        SurveyRequestMapper params = new SurveyRequestMapper(returning(new Success<>(specs)),
                new BaseParamsMapper(returning(new Success<>(new PlayBuildInfo().frameworkInfo())), session, app), new PlayBuildInfo());
        SurveyRequest request = fake(SurveyRequest.class, (p, m, a) -> m.getName().equals("getConfig") ? config : null);

        SurveyPair pair = (SurveyPair) ((Success) new SurveySubmitMapper(new ApiSource(new ValueHolder(api)),
                new ConfigRequestMapper(app, new PlayBuildInfo()), session, params).map(request)).value;
        JSONObject sent = new JSONObject(calls.get(0));
        assertEquals("config-key", sent.getString("api_key"));
        assertFalse(sent.getBoolean("offerwall"));
        assertTrue(sent.getBoolean("reward_mode"));
        // MIDDLE_RIGHT is position 4, sent one lower
        assertEquals(3, sent.getInt("position"));
        assertEquals(12, sent.getInt("survey_id"));
        assertFalse(sent.getBoolean("debug"));
        assertEquals(3, pair.config.requestUuid);
    }

    @Test
    public void errorReporterSendsOneEvent() throws Exception {
        // Position BOTTOM_RIGHT, which the error event reports as 6, not one lower as the config
        // request does.
        AppConfig config = new AppConfig("key", true, false, false, Position.BOTTOM_RIGHT, 8, false, Platform.NATIVE,
                null, null, null, null, 0, null);
        ClientInfo device = fake(ClientInfo.class, (p, m, a) -> m.getName().equals("deviceId") ? "device-1" : specs);
        SurveyApi api = fake(SurveyApi.class, (p, m, a) -> calls.add((String) a[0]) ? null : null);
        ErrorReporter reporter = new ErrorReporter(config, 0, device, new PlayBuildInfo(), status(new Success<>("user-1")), api);
        // A report without a failure sends nothing: only the second report reaches the API, as its
        // IOException shows.
        reporter.onResult(LogLevel.ERROR, "failed", null);
        reporter.onResult(LogLevel.ERROR, "failed", new Failure.Thrown(new IOException("disk")));

        JSONObject event = new JSONObject(calls.get(0));
        assertEquals(1, calls.size());
        assertEquals("error", event.getString("level"));
        assertEquals("failed", event.getString("message"));
        assertEquals("pollfish-android", event.getString("release"));
        assertEquals("6.2.4", event.getString("dist"));
        assertEquals("device-1", event.getString("timestamp"));
        JSONObject contexts = event.getJSONObject("contexts");
        assertEquals("unknown", contexts.getJSONObject("device").getString("model"));
        assertEquals("35", contexts.getJSONObject("os").getString("version"));
        assertEquals(6, contexts.getJSONObject("parameters").getInt("position"));
        assertTrue(contexts.getJSONObject("parameters").getBoolean("container"));
        // The stack trace starts with the exception's own line, "java.io.IOException: disk", then
        // a newline.
        assertTrue(contexts.getJSONObject("exception").getString("stacktrace").startsWith("java.io.IOException: disk\n"));
        assertEquals("116", event.getJSONObject("tags").getString("build"));
        assertEquals("user-1", event.getJSONObject("user").getString("id"));
        JSONObject value = event.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
        assertEquals("java.io.IOException", value.getString("type"));
        assertEquals("disk", value.getString("value"));
    }
}
