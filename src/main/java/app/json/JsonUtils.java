/*
 * Static helpers for building org.json objects without writing null values, and for combining two
 * objects key by key.
 */
package app.json;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    public static void putIfNotNull(JSONObject json, String key, Object value) throws JSONException {
        // A null value is skipped, so any value already stored under key stays as it is, rather
        // than being removed as put(key, null) would do.
        if (value != null) {
            json.put(key, value);
        }
    }

    /**
     * Copies every key of source into target, replacing target's value for a key both hold. A null
     * source adds nothing.
     */
    public static void merge(JSONObject target, JSONObject source) throws JSONException {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Later keys overwrite earlier ones, so with target {"a":1} and source {"a":2,"b":3}
            // the result is {"a":2,"b":3}.
            target.put(key, source.get(key));
        }
    }
}
