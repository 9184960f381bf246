/*
 * Declares the three build values that callers read: framework info, store name and an integer
 * version code.
 */
package app.config;

public interface BuildInfo {
    FrameworkInfo frameworkInfo();

    String storeName();

    int versionCode();
}
