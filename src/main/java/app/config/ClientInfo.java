/*
 * A read-only source of client facts: DeviceSpecsMapper uses deviceSpecs and BaseParamsMapper uses
 * userAgent.
 */
package app.config;

/**
 * Supplies API key, device id, user agent, version and device specs.
 */
public interface ClientInfo {
    String apiKey();
    String deviceId();
    String userAgent();
    int version();
    DeviceSpecs deviceSpecs();
}
