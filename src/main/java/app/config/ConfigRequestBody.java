/*
 * An immutable holder of the configuration call's fields, all copied unchanged from the
 * constructor.
 */
package app.config;

/**
 * The configuration request that goes with a survey payload in a SurveyPair.
 */
public final class ConfigRequestBody {
    public final int nonce;
    public final String apiKey;
    /**
     * Unlike AppConfig.requestUuid, which is a String, this is a primitive int and cannot be null.
     */
    public final int requestUuid;
    public final String indicator;
    public final boolean debug;
    public final int versionCode;

    public ConfigRequestBody(int nonce, String apiKey, int requestUuid, String indicator, boolean debug, int versionCode) {
        this.nonce = nonce;
        this.apiKey = apiKey;
        this.requestUuid = requestUuid;
        this.indicator = indicator;
        this.debug = debug;
        this.versionCode = versionCode;
    }
}
