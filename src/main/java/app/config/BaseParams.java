/*
 * An immutable value object holding what BaseParamsMapper gathers from an AppConfig, the session's
 * UserSettings, the framework info and the client's user agent. It does no work itself: every
 * field is final and copied unchanged from the constructor.
 */
package app.config;

/**
 * The request parameters every survey call sends (api_key, device_id, ... opt_out).
 */
public final class BaseParams {
    public final String apiKey;
    public final String deviceId;
    /**
     * Nullable, like surveyId and requestUuid, and copied from AppConfig as it stands.
     */
    public final Integer surveyFormat;
    public final Integer surveyId;
    public final String requestUuid;
    public final int version;
    public final boolean debug;
    public final String timestamp;
    public final String clickId;
    public final String encryption;
    public final boolean optOut;

    public BaseParams(String apiKey, String deviceId, Integer surveyFormat, Integer surveyId, String requestUuid,
                      int version, boolean debug, String timestamp, String clickId, String encryption, boolean optOut) {
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        this.surveyFormat = surveyFormat;
        this.surveyId = surveyId;
        this.requestUuid = requestUuid;
        this.version = version;
        this.debug = debug;
        this.timestamp = timestamp;
        this.clickId = clickId;
        this.encryption = encryption;
        this.optOut = optOut;
    }
}
