/*
 * Supplies the users-content config data manager by casting the Application to TattooLibraryApp
 * and returning its users config, so the application must be of that type.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

public class UsersContentManagerFactory implements IContentDataManagerFactory {

    private static final long serialVersionUID = 1L;

    @Override
    public ConfigDataManager createConfigDataManager(Application app) {
        return ((TattooLibraryApp)app).getUsersConfig();
    }
}
