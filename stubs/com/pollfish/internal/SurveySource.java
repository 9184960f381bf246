/*
 * Stand-in for the survey service's server as its client reaches it (what SurveyClient.getSource() returns),
 * which no registry serves. There is no survey server here: an app key has no survey unless a test
 * offers one.
 */
package com.pollfish.internal;

import java.util.HashMap;
import java.util.Map;

import app.config.AppConfig;
import survey.model.SurveyInfo;

public final class SurveySource {

    private static final Map<String, SurveyInfo> offered = new HashMap<>();

    private String apiKey;

    /**
     * The survey the server has for the app with this key until it is completed; null takes it back.
     */
    public static void offer(String apiKey, SurveyInfo info) {
        if (info == null) {
            offered.remove(apiKey);
        } else {
            offered.put(apiKey, info);
        }
    }

    public void applyConfig(AppConfig config) {
        apiKey = config.apiKey;
    }

    public SurveyInfo request() {
        return offered.get(apiKey);
    }

    public void completed(SurveyInfo info) {
        offered.remove(apiKey, info);
    }
}
