package app.config;

import kotlin.Unit;

/**
 * Network operations; post and send finish with Unit, download gives raw bytes.
 */
public interface SurveyApi {
    Result2<String> fetchText(String str);

    Result2<Unit> post(String str, String str2);

    void configure(AppConfig appConfig);

    Result2<Unit> send(String str);

    Result2<byte[]> download(String str);
}
