/*
 * The helper stores and serializes this factory, so the worker's copy can build its own
 * ConfigDataManager from the Application.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

/**
 * Gives a ContentHelper its config manager; Serializable, so it travels in the helper's parcel.
 */
public interface IContentDataManagerFactory extends Serializable {

	ConfigDataManager createConfigDataManager(Application application);
}
