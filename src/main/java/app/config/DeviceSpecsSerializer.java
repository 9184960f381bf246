/*
 * Writes a DeviceSpecs into a fresh JSONObject, one key per field, and each call builds a new
 * object. toJson declares JSONException only because JSONObject.put does.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device specs as the JSON keys of a survey registration; null strings leave their key out.
 */
public final class DeviceSpecsSerializer {

    public final DeviceSpecs specs;

    public DeviceSpecsSerializer(DeviceSpecs specs) {
        this.specs = specs;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device_name", specs.deviceName);
        json.put("model", specs.model);
        json.put("manufacturer", specs.manufacturer);
        json.put("arch", specs.arch);
        json.put("orientation", specs.orientation);
        // simulator and os_version are primitives, so they are never dropped the way null strings
        // are.
        json.put("simulator", specs.simulator);
        json.put("os_version", specs.osVersion);
        json.put("app_name", specs.appName);
        json.put("app_identifier", specs.appIdentifier);
        json.put("app_version", specs.appVersion);
        json.put("app_build", specs.appBuild);
        return json;
    }
}
