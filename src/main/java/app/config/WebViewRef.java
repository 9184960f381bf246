/*
 * Marker interface with no methods; LoseFocusInputConnection casts it to JsWebView before use.
 */
package app.config;

public interface WebViewRef {
}
