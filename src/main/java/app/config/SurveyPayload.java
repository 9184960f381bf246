/*
 * Immutable; the lists are stored by reference. ResponseParser fills fallbackAssets from the
 * response's top-level assets and secondaryAssets from the chosen position's.
 */
package app.config;

import java.util.List;

/**
 * A survey as the server describes it: its page and the two asset lists to cache.
 */
public final class SurveyPayload {
    public final String webUrl;
    public final List<Asset> fallbackAssets;
    public final List<Asset> secondaryAssets;

    public SurveyPayload(String webUrl, List<Asset> fallbackAssets, List<Asset> secondaryAssets) {
        this.webUrl = webUrl;
        this.fallbackAssets = fallbackAssets;
        this.secondaryAssets = secondaryAssets;
    }
}
