package standin.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Remote Config (not served here): the remote values a run or a test sets,
 * by key. A key that was never set has no value, so readers fall back to their defaults.
 */
public class RemoteConfigValues {

	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

	/**
	 * Sets a key's value; null removes it.
	 */
	public static void set(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * Unset gives null here; Firebase's getString returns a static default.
	 */
	public static String get(String key) {
		return values.get(key);
	}
}
