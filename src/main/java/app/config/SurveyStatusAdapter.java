package app.config;

/**
 * Passes SettingsProvider results through unchanged: isEnabled becomes isActive, getId becomes
 * statusMessage.
 */
public final class SurveyStatusAdapter implements SurveyStatusSource {

    public final SettingsProvider statusSource;

    public SurveyStatusAdapter(SettingsProvider statusSource) {
        this.statusSource = statusSource;
    }

    @Override
    public Result2<Boolean> isActive() {
        return statusSource.isEnabled();
    }

    @Override
    public Result2<String> statusMessage() {
        return statusSource.getId();
    }
}
