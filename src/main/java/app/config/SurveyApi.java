package app.config;

import kotlin.Unit;

/**
 * Network operations; post and send finish with Unit, download gives raw bytes.
 */
public interface SurveyApi {
    StepResult<String> fetchText(String str);

    StepResult<Unit> post(String str, String str2);

    void configure(AppConfig appConfig);

    StepResult<Unit> send(String str);

    StepResult<byte[]> download(String str);
}
