/*
 * Hands the content library the extra tattoos config held by the running app; the application
 * passed in must be a TattooLibraryApp, or the cast fails with a ClassCastException.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

/**
 * Content data manager factory that provides the app's extra tattoos config.
 */
public class ExtraTattoosManagerFactory implements IContentDataManagerFactory, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public ConfigDataManager createConfigDataManager(Application application) {
        return ((TattooLibraryApp) application).getExtraTattoosConfig();
    }

}
