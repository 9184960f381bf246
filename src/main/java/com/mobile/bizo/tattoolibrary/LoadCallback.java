package com.mobile.bizo.tattoolibrary;

public interface LoadCallback {

    public void onLoaded(Loadable loadable, CachedEntry c, Object result);

    /**
     * responseCode is boxed and may be null.
     */
    public void onFailed(String error, Integer responseCode);

}
