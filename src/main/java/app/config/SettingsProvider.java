package app.config;

/**
 * Both settings come as Result2, so a read can fail without a value.
 */
public interface SettingsProvider {
    Result2<Boolean> isEnabled();
    Result2<String> getId();
}
