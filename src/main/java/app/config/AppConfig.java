/*
 * An immutable bundle of survey settings for one request. Every field is final and copied straight
 * from the constructor, with no checks or defaults, so nulls pass through as given.
 * BaseParamsMapper reads apiKey, releaseMode, surveyFormat, surveyId, requestUuid and clickId from
 * it to build BaseParams; the placement fields and indicator are carried for other readers.
 */
package app.config;

import com.pollfish.builder.Platform;
import com.pollfish.builder.Position;

/**
 * The survey parameters of one session; a SurveyRequest carries them as its config.
 */
public final class AppConfig {
    public final String apiKey;
    public final boolean releaseMode;
    public final boolean rewardMode;
    public final boolean offerwall;
    public final Position position;
    public final int padding;
    public final boolean noContainer;
    public final Platform platform;
    /**
     * surveyFormat, surveyId and requestUuid may be null; they are then left out of the request.
     */
    public final Integer surveyFormat;
    public final Integer surveyId;
    public final String requestUuid;
    public final String clickId;
    public final int requestNumber;
    public final String indicator;

    /**
     * Arguments map one-to-one, in order, onto the fields. The Integer and String parameters
     * accept null, while padding, requestNumber and the flags are primitives and always hold a
     * value.
     */
    public AppConfig(String apiKey, boolean releaseMode, boolean rewardMode, boolean offerwall, Position position,
                     int padding, boolean noContainer, Platform platform, Integer surveyFormat, Integer surveyId,
                     String requestUuid, String clickId, int requestNumber, String indicator) {
        this.apiKey = apiKey;
        this.releaseMode = releaseMode;
        this.rewardMode = rewardMode;
        this.offerwall = offerwall;
        this.position = position;
        this.padding = padding;
        this.noContainer = noContainer;
        this.platform = platform;
        this.surveyFormat = surveyFormat;
        this.surveyId = surveyId;
        this.requestUuid = requestUuid;
        this.clickId = clickId;
        this.requestNumber = requestNumber;
        this.indicator = indicator;
    }
}
