/*
 * Turns a reported failure into a structured JSON event and hands it to the transport. The
 * constructor takes a snapshot of config as ViewParams, and onResult combines that snapshot with
 * fresh device, build and session reads on each call. buildStackTrace flattens composite failures
 * into one text block. JSON errors leave onResult as unchecked exceptions through sneakyThrow.
 */
package app.config;

import com.pollfish.internal.LogLevel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON event from a failure plus device, app and config data, and sends it as one string
 * through transport.send.
 */
public final class ErrorReporter implements ResultCallback {

    public final AppConfig config;

    public final ClientInfo deviceInfo;

    public final BuildInfo appInfo;

    public final SurveyStatusSource sessionInfo;

    public final SurveyApi transport;

    public final ViewParams parameters;

    public ErrorReporter(AppConfig config, int platform,
                         ClientInfo deviceInfo,
                         BuildInfo appInfo,
                         SurveyStatusSource sessionInfo,
                         SurveyApi transport) {
        this.config = config;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.sessionInfo = sessionInfo;
        this.transport = transport;

        // The snapshot is taken once, so later changes to config do not reach reports. container
        // is the negation of noContainer.
        this.parameters = new ViewParams(config.releaseMode, config.rewardMode, config.offerwall, config.position, config.padding, !config.noContainer, config.platform);
    }

    /**
     * Recurses into Composite failures, so nested groups come out as one flat series of traces.
     * Each trace has tabs turned into single spaces and ends with a newline.
     */
    public final String buildStackTrace(StepResult.Failure failure) {
        StringBuilder sb = new StringBuilder();
        if (failure instanceof StepResult.Failure.Composite) {
            for (StepResult.Failure part : ((StepResult.Failure.Composite) failure).failures) {
                sb.append(buildStackTrace(part));
            }
        } else {
            StringWriter sw = new StringWriter();
            failure.throwable.printStackTrace(new PrintWriter(sw));
            sb.append(kotlin.text.StringsKt.replace(sw.toString(), "\t", " ", false));
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public void onResult(LogLevel level, String message, StepResult.Failure failure) {
        // A null failure sends nothing.
        if (failure == null) return;
        FrameworkInfo appInfo = this.appInfo.frameworkInfo();
        DeviceSpecs deviceHandler = deviceInfo.deviceSpecs();

        String erroneousLine = "";
        try {
            // Uses the fourth frame of the trace. With fewer than four frames the index throws,
            // the exception is swallowed, and culprit stays empty. Otherwise it reads like
            // "Foo.java:42:load".
            StackTraceElement trace = failure.throwable.getStackTrace()[3];
            erroneousLine = trace.getFileName() + ":" + trace.getLineNumber() + ":" + trace.getMethodName();
        } catch (Exception e) {
        }

        String sdkName = appInfo.sdkName;
        String sdkVersionName = appInfo.sdkVersionName;

        // The event's timestamp field is filled with deviceInfo.deviceId().
        String timestamp = deviceInfo.deviceId();
        String deviceName = deviceHandler.deviceName;

        String model = deviceHandler.model;
        // model, arch and the four app fields fall back to "unknown". deviceName, manufacturer and
        // orientation do not, and putting null into an org.json object removes the key, so those
        // keys can be missing.
        if (model == null) model = "unknown";

        String manufacturer = deviceHandler.manufacturer;

        String arch = deviceHandler.arch;
        if (arch == null) arch = "unknown";

        String orientation = deviceHandler.orientation;

        boolean isSpoofedDevice = deviceHandler.simulator;

        String osVersion = String.valueOf(deviceHandler.osVersion);

        String appNameMeasuring = deviceHandler.appName;
        if (appNameMeasuring == null) appNameMeasuring = "unknown";

        String appIdentifier = deviceHandler.appIdentifier;
        if (appIdentifier == null) appIdentifier = "unknown";

        String appVersion = deviceHandler.appVersion;
        if (appVersion == null) appVersion = "unknown";

        String appBuild = deviceHandler.appBuild;
        if (appBuild == null) appBuild = "unknown";

        ViewParams viewParams = parameters;

        String stackTrace = buildStackTrace(failure);

        String apiKey = config.apiKey;
        String build = String.valueOf(appInfo.sdkVersion);
        String flavour = appInfo.flavour;

        StepResult userIdResult = sessionInfo.userId();
        // Only a Success result supplies the id. A Failure or a null value becomes "unknown".
        String userId = userIdResult instanceof StepResult.Success ? (String) ((StepResult.Success) userIdResult).value : null;
        if (userId == null) userId = "unknown";

        // The list always holds exactly one entry, built from the failure's type and message.
        Iterable exceptionValues = kotlin.collections.CollectionsKt.listOf(new ExceptionValue(failure.getType(), failure.getMessage()));

        try {
            JSONObject device = new JSONObject();
            device.put("name", deviceName);
            device.put("model", model);
            device.put("manufacturer", manufacturer);
            device.put("arch", arch);
            device.put("orientation", orientation);
            device.put("simulator", isSpoofedDevice);

            JSONObject os = new JSONObject();
            os.put("name", "Android");
            os.put("version", osVersion);

            JSONObject app = new JSONObject();
            app.put("app_name", appNameMeasuring);
            app.put("app_identifier", appIdentifier);
            app.put("app_version", appVersion);
            app.put("app_build", appBuild);

            JSONObject parametersJson = new JSONObject();
            parametersJson.put("release", viewParams.releaseMode);
            parametersJson.put("reward", viewParams.rewardMode);
            parametersJson.put("offerwall", viewParams.offerwall);
            parametersJson.put("position", viewParams.position.getCode());
            parametersJson.put("padding", viewParams.padding);
            parametersJson.put("container", viewParams.container);
            parametersJson.put("platform", viewParams.platform.toString());

            JSONObject stacktrace = new JSONObject();
            stacktrace.put("stacktrace", stackTrace);

            JSONObject contexts = new JSONObject();
            contexts.put("device", device);
            contexts.put("os", os);
            contexts.put("app", app);
            contexts.put("parameters", parametersJson);
            contexts.put("exception", stacktrace);

            JSONObject tags = new JSONObject();
            tags.put("api_key", apiKey);
            tags.put("build", build);
            tags.put("flavour", flavour);

            JSONObject user = new JSONObject();
            user.put("id", userId);
            // The literal string "{{auto}}" is sent as the ip_address value.
            user.put("ip_address", "{{auto}}");

            JSONObject exceptionJson = new JSONObject();
            JSONArray exception = new JSONArray();
            Iterator iter = exceptionValues.iterator();
            while (iter.hasNext()) {
                ExceptionValue value = (ExceptionValue) iter.next();
                String type = value.type;
                String errorMessage = value.value;
                JSONObject valueJson = new JSONObject();
                valueJson.put("type", type);
                valueJson.put("value", errorMessage);
                exception.put(valueJson);
            }
            exceptionJson.put("values", exception);

            JSONObject event = new JSONObject();
            event.put("culprit", erroneousLine);
            event.put("message", message);
            event.put("environment", "production");
            event.put("level", level.value);
            event.put("release", sdkName);
            event.put("dist", sdkVersionName);
            event.put("timestamp", timestamp);
            event.put("contexts", contexts);
            event.put("tags", tags);
            event.put("user", user);
            event.put("exception", exceptionJson);

            transport.send(event.toString());
        } catch (JSONException e) {
            // Rethrows the JSONException unchecked, because onResult cannot declare checked
            // exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged rather than wrapped. The RuntimeException return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}
