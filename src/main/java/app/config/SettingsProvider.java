package app.config;

/**
 * Both settings come as StepResult, so a read can fail without a value.
 */
public interface SettingsProvider {
    StepResult<Boolean> isEnabled();
    StepResult<String> getId();
}
