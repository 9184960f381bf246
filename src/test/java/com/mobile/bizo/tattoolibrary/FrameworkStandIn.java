/*
 * ShadowManagedDialogs sends each of its three calls through a reflector whose @Direct methods
 * reach Activity's real code instead of ShadowActivity's. The two TabHost shadows declare no
 * @Implementation, so once registered in place of Robolectric's own, they leave every TabHost and
 * TabSpec call to the framework classes.
 */
package com.mobile.bizo.tattoolibrary;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host mends for two framework parts that Robolectric's own shadows replace with less than
 * Android does, registered in robolectric.properties. Managed dialogs: ShadowActivity asks
 * onCreateDialog(int) only, and prepares a dialog on its first show only; here showDialog,
 * dismissDialog and removeDialog run Activity's own code, which asks onCreateDialog(int, Bundle)
 * and onPrepareDialog(int, Dialog, Bundle) on every show. TabHost: ShadowTabHost and its
 * ShadowTabSpec keep their own tab list and look for the tab widget in the activity; here TabHost's
 * and TabSpec's own code runs, so a TabHost finds its widget and content among its own views (in a
 * dialog too) and shows each tab's content.
 */
public class FrameworkStandIn {

	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		/**
		 * The Activity this shadow is attached to, filled in by Robolectric; each call needs it to
		 * build its reflector.
		 */
		@RealObject Activity activity;

		@Implementation protected boolean showDialog(int id, Bundle args) { return reflector(ManagedDialogsReflector.class, activity).showDialog(id, args); }

		@Implementation protected void dismissDialog(int id) { reflector(ManagedDialogsReflector.class, activity).dismissDialog(id); }

		@Implementation protected void removeDialog(int id) { reflector(ManagedDialogsReflector.class, activity).removeDialog(id); } }

	@ForType(Activity.class)
	interface ManagedDialogsReflector {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id); }

	@Implements(TabHost.class)
	public static class ShadowFrameworkTabHost extends ShadowViewGroup { }

	/**
	 * Extends no shadow class, since TabSpec is a plain object and not a view.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowFrameworkTabSpec { }
}
