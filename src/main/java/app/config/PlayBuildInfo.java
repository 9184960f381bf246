/*
 * Returns fixed build values, and the framework info repeats the same integer that versionCode()
 * returns and the same store string that storeName() returns.
 */
package app.config;

public final class PlayBuildInfo implements BuildInfo {
    @Override
    public FrameworkInfo frameworkInfo() {
        return new FrameworkInfo("pollfish-android", 116, "6.2.4", "googleplay");
    }

    @Override
    public String storeName() {
        return "googleplay";
    }

    @Override
    public int versionCode() {
        return 116;
    }
}
