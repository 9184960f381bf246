package app.config;

/**
 * Passes SettingsProvider results through unchanged: isEnabled becomes isActive, getId becomes
 * userId.
 */
public final class SurveyStatusAdapter implements SurveyStatusSource {

    public final SettingsProvider statusSource;

    public SurveyStatusAdapter(SettingsProvider statusSource) {
        this.statusSource = statusSource;
    }

    @Override
    public StepResult<Boolean> isActive() {
        return statusSource.isEnabled();
    }

    @Override
    public StepResult<String> userId() {
        return statusSource.getId();
    }
}
