/*
 * An immutable pair read by BaseParamsMapper, which copies deviceId and optOut into BaseParams
 * unchanged.
 */
package app.config;

/**
 * The device id and opt-out flag read from the settings provider.
 */
public final class UserSettings {
    public final String deviceId;
    public final boolean optOut;

    public UserSettings(String deviceId, boolean optOut) {
        this.deviceId = deviceId;
        this.optOut = optOut;
    }
}
