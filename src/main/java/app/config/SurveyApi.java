package app.config;

import app.core.NoValue;

/**
 * Network operations; post and send finish with NoValue, download gives raw bytes.
 */
public interface SurveyApi {
    Result2<String> fetchText(String str);

    Result2<NoValue> post(String str, String str2);

    void configure(AppConfig appConfig);

    Result2<NoValue> send(String str);

    Result2<byte[]> download(String str);
}
