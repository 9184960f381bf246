/*
 * Wraps one parsed registration response and turns it into a SurveyPayload for a chosen position.
 * parse builds the JSONObject from text. forPosition reads web_url, the top-level assets and, when
 * present, the assets under the position's name from PositionNames; each array is walked by
 * AssetIterable and read into Asset objects.
 */
package app.config;

import com.pollfish.internal.AssetType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import position.PositionNames;

/**
 * Reads a registration response: {"web_url": ..., "assets": [...], "positions": {"BOTTOM_RIGHT": {"assets": [...]}}},
 * each asset being {"cache_path": ..., "url_path": ..., "file_type": ...}.
 */
public final class ResponseParser {

    public final JSONObject json;

    public ResponseParser(JSONObject json) {
        this.json = json;
    }

    public static ResponseParser parse(String response) throws JSONException {
        return new ResponseParser(new JSONObject(response));
    }

    /**
     * The survey's own assets come first; the 1-based position picks its extra assets, none when the
     * response has no entry for it.
     */
    public SurveyPayload forPosition(int position) throws JSONException {
        JSONObject positions = json.optJSONObject("positions");
        JSONObject forPosition = positions != null ? positions.optJSONObject(PositionNames.nameOf(position)) : null;
        // getString throws JSONException when web_url is missing, so such a response fails instead
        // of yielding a payload.
        return new SurveyPayload(json.getString("web_url"), assets(json),
                forPosition != null ? assets(forPosition) : new ArrayList<>());
    }

    private static List<Asset> assets(JSONObject holder) throws JSONException {
        List<Asset> assets = new ArrayList<>();
        for (JSONObject asset : new AssetIterable(holder)) {
            // A missing key throws JSONException, and a file_type that names no AssetType constant
            // throws IllegalArgumentException; either one ends the whole parse.
            assets.add(new Asset(asset.getString("cache_path"), asset.getString("url_path"),
                    AssetType.valueOf(asset.getString("file_type"))));
        }
        return assets;
    }
}
