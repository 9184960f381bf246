/*
 * Process-wide mutable statics that hold shared services, resource stores and weak references to
 * the activity and context. Each one stays null until something assigns it.
 */
package app.config;

import java.lang.ref.WeakReference;

public final class SharedState {

    public static BuildInfo buildInfo;
    public static ClientInfo clientInfo;
    public static SurveyApi surveyApi;
    public static SurveyStatusSource statusSource;
    public static AppConfig config;
    public static ValueHolder appHolder;
    public static ResourceStore primaryResources;
    public static ResourceStore secondaryResources;
    public static SettingsProvider settingsProvider;
    public static WeakReference activityRef;
    public static WeakReference contextRef;

    public static final int[] offsets = {1, 2, 3, 4};

    public static int ordinalToIndex(int ordinal) {
        // throw null raises NullPointerException, so ordinal 0 is rejected. Otherwise the index is
        // one lower, so 3 maps to 2.
        if (ordinal == 0) throw null;
        return ordinal - 1;
    }
}
