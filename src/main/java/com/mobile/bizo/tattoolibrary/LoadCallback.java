package com.mobile.bizo.tattoolibrary;

public interface LoadCallback {

    public void onLoaded(Loadable loadable, CachedEntry result, Object userData);

    /**
     * progress is boxed and may be null.
     */
    public void onProgress(String message, Integer progress);

}
