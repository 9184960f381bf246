/*
 * A single final reference, typed only as Object, that callers must cast before use.
 */
package app.config;

/**
 * Gives access to the ValueHolder that holds the current SurveyApi.
 */
public final class ApiSource {
    public final Object holder;

    public ApiSource(Object holder) {
        this.holder = holder;
    }
}
