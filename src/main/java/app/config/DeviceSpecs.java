/*
 * An immutable record of device and app facts. DeviceSpecsMapper obtains it from
 * ClientInfo.deviceSpecs(), and DeviceSpecsSerializer writes it as JSON, with one key per field in
 * this order.
 */
package app.config;

/**
 * Device and app facts sent with a survey registration and an error report; the strings may be null.
 */
public final class DeviceSpecs {
    public final String deviceName;
    public final String model;
    public final String manufacturer;
    public final String arch;
    public final String orientation;
    /**
     * simulator and osVersion are primitives, so unlike the string fields they always appear in
     * the JSON.
     */
    public final boolean simulator;
    public final int osVersion;
    public final String appName;
    public final String appIdentifier;
    public final String appVersion;
    public final String appBuild;

    /**
     * Arguments are stored as given, with no checks; null strings reach the serializer unchanged.
     */
    public DeviceSpecs(String deviceName, String model, String manufacturer, String arch, String orientation,
                       boolean simulator, int osVersion, String appName, String appIdentifier, String appVersion,
                       String appBuild) {
        this.deviceName = deviceName;
        this.model = model;
        this.manufacturer = manufacturer;
        this.arch = arch;
        this.orientation = orientation;
        this.simulator = simulator;
        this.osVersion = osVersion;
        this.appName = appName;
        this.appIdentifier = appIdentifier;
        this.appVersion = appVersion;
        this.appBuild = appBuild;
    }
}
