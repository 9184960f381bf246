/*
 * Two callbacks with no arguments or result; implementors add or remove the fullscreen view.
 */
package app.config;

/**
 * Told when the web page enters and leaves fullscreen (video) mode.
 */
public interface FullscreenHost {
    void showCustomView();

    void hideCustomView();
}
