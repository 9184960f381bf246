/*
 * A job that takes a LoadCallback and is then started.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * A background job that TaskManager runs: it reports progress and its result to the callback.
 */
public interface Loadable {

    public void setCallback(LoadCallback callback);

    public void start();

}
