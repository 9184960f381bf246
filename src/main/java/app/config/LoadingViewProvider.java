package app.config;

/**
 * Provides the loading view
 */
public interface LoadingViewProvider {
    LoadingView getPollfishLoadingView();
}
