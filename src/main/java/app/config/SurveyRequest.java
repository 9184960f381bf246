/*
 * Supplies the config, URL and raw data that SurveyJsonRequest reads to build and post its body.
 */
package app.config;

public interface SurveyRequest {
    AppConfig getConfig();

    String getData();

    String getUrl();
}
