/*
 * An immutable pairing, so a single value can carry both a SurveyPayload and its
 * ConfigRequestBody.
 */
package app.config;

/**
 * A survey payload with the configuration request it belongs to.
 */
public final class SurveyPair {
    public final SurveyPayload payload;
    public final ConfigRequestBody config;

    public SurveyPair(SurveyPayload payload, ConfigRequestBody config) {
        this.payload = payload;
        this.config = config;
    }
}
