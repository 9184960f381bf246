/*
 * Shows a framework PreferenceScreen inside an androidx Fragment by driving
 * android.preference.PreferenceManager through reflection on its non-public constructor and
 * methods. onCreate builds the manager, and onCreateView supplies a bare ListView with id
 * android.R.id.list. setPreferenceScreen or the setPreferencesFrom methods install a screen, which
 * is then bound to that list. Binding waits for the activity: a screen set before
 * onActivityCreated is bound there, and one set afterwards is bound later through a Handler
 * message. Activity results, stop and destroy are forwarded to the manager, and the screen's
 * hierarchy state is saved and restored under one bundle key.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragmentBase extends Fragment {

    /**
     * Bundle key for the screen's saved hierarchy state. onSaveInstanceState writes it and
     * onActivityCreated reads it back.
     */
    private static final String KEY_PREFERENCES_STATE = "android:preferences";
    /**
     * Passed as the int argument of the reflective PreferenceManager constructor in onCreate.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * What codes for messageHandler: one defers binding the screen to the list, the other offers
     * the list for focus.
     */
    private static final int MSG_BIND_PREFERENCES = 1;
    private static final int MSG_FOCUS_LIST = 2;

    private PreferenceManager preferenceManager;
    private ListView listView;
    /**
     * Set once setPreferenceScreen has installed a non-null screen. It is never cleared, so
     * onActivityCreated binds whenever a screen was set before it ran.
     */
    private boolean preferencesBound;
    /**
     * False until onActivityCreated has run. Until then, setPreferenceScreen only records the
     * screen and leaves binding to onActivityCreated.
     */
    private boolean activityCreated;

    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_BIND_PREFERENCES:
                    bindPreferenceScreen();
                    break;
                case MSG_FOCUS_LIST:
                    // listView is non-null here because onDestroyView removes all pending messages
                    // when it drops the list.
                    listView.focusableViewAvailable(listView);
                    break;
            }
        }
    };
    private static final float DEFAULT_FONT_SIZE = 16f;

    /**
     * getListView throws IllegalStateException if the fragment's view does not exist yet, so this
     * must only run once the view exists.
     */
    private void bindPreferenceScreen() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if(preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }
    }

    /**
     * Looks the list up lazily in the fragment's root view and caches it until onDestroyView. The
     * first lookup also queues the focus message, and a missing view or a non-ListView with that
     * id throws.
     */
    private void ensureListView() {
        if(listView != null) return;

        View rootView = getView();
        if(rootView == null) {
            throw new IllegalStateException("Content view not yet created");
        }

        View listView = rootView.findViewById(android.R.id.list);
        if(listView == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }
        if(!(listView instanceof ListView)) {
            throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
        }

        this.listView = (ListView)listView;
        messageHandler.sendEmptyMessage(MSG_FOCUS_LIST);
    }

    /**
     * Keeps at most one pending bind, so several screen changes before the handler runs lead to a
     * single bind.
     */
    private void scheduleBindPreferences() {
        if(!messageHandler.hasMessages(MSG_BIND_PREFERENCES)) {
            messageHandler.sendEmptyMessage(MSG_BIND_PREFERENCES);
        }
    }

    /**
     * Guards the inflate methods, which need the manager that onCreate creates.
     */
    private void checkPreferenceManager() {
        if(preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    /**
     * Passes the current screen, null if none is set yet, as the root to add to, then installs the
     * result. An exception from the reflective call leaves the screen as it was.
     */
    public void setPreferencesFromIntent(Intent intent) {
        checkPreferenceManager();

        try {
            Method method = PreferenceManager.class.getDeclaredMethod("inflateFromIntent", Intent.class, PreferenceScreen.class);
            method.setAccessible(true);
            PreferenceScreen preferenceScreen = (PreferenceScreen) method.invoke(preferenceManager, intent, getPreferenceScreen());
            setPreferenceScreen(preferenceScreen);
        } catch (Exception e) {
            // hidden PreferenceManager API not reachable; ignored
        }
    }

    /**
     * Same flow as setPreferencesFromIntent, with the preferences taken from an XML resource and
     * inflated with the host activity as context.
     */
    public void setPreferencesFromResource(int resourceId) {
        checkPreferenceManager();

        try {
            Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            method.setAccessible(true);
            PreferenceScreen preferenceScreen = (PreferenceScreen) method.invoke(preferenceManager, getActivity(), resourceId, getPreferenceScreen());
            setPreferenceScreen(preferenceScreen);
        } catch (Exception e) {
            // hidden PreferenceManager API not reachable; ignored
        }
    }

    /**
     * Returns null before onCreate instead of throwing the way the inflate methods do.
     */
    public Preference findPreference(CharSequence key) {
        if(preferenceManager == null) {
            return null;
        }

        return preferenceManager.findPreference(key);
    }

    public ListView getListView() {
        ensureListView();
        return listView;
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * Returns null when no screen is set, or when the reflective call throws, which includes the
     * case where onCreate could not create the manager.
     */
    public PreferenceScreen getPreferenceScreen() {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            method.setAccessible(true);
            PreferenceScreen preferenceScreen = (PreferenceScreen) method.invoke(preferenceManager);
            return preferenceScreen;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A screen installed before the activity existed is bound here directly, not through the
        // handler.
        if(preferencesBound) {
            bindPreferenceScreen();
        }
        activityCreated = true;

        // State is restored only after any binding above, and only if a screen already exists to
        // receive it.
        if(savedInstanceState != null) {
            Bundle preferencesState = savedInstanceState.getBundle(KEY_PREFERENCES_STATE);
            if(preferencesState != null) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                if(preferenceScreen != null) {
                    preferenceScreen.restoreHierarchyState(preferencesState);
                }
            }
        }
    }

    /**
     * Lets preferences that started activities through the manager receive the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(preferenceManager, requestCode, resultCode, data);
        } catch (Exception e) {
            // hidden PreferenceManager API not reachable; ignored
        }
    }

    /**
     * getActivity is attached by onCreate. If construction fails, preferenceManager stays null,
     * and the inflate methods then throw from checkPreferenceManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), REQUEST_CODE);
        } catch (Exception e) {
            // hidden PreferenceManager API not reachable; ignored
        }
    }

    /**
     * The whole view is one ListView carrying the id that ensureListView looks for, so no layout
     * resource is needed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            method.setAccessible(true);
            method.invoke(preferenceManager);
        } catch (Exception e) {
            // hidden PreferenceManager API not reachable; ignored
        }
    }

    /**
     * Pending bind or focus messages are removed so they never touch a destroyed view. The next
     * getListView looks the list up again in the new view.
     */
    @Override
    public void onDestroyView() {
        listView = null;
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Nothing is written when no screen exists, and onActivityCreated then finds no bundle under
     * the key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if(preferenceScreen != null) {
            Bundle preferencesState = new Bundle();
            preferenceScreen.saveHierarchyState(preferencesState);
            outState.putBundle(KEY_PREFERENCES_STATE, preferencesState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            Method method = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            method.setAccessible(true);
            method.invoke(preferenceManager);
        } catch (Exception e) {
            // hidden PreferenceManager API not reachable; ignored
        }
    }

    /**
     * The reflective setPreferences returns true only when the screen changed. Only then, and only
     * for a non-null screen, is binding marked, and it is queued right away only if the activity
     * already exists.
     */
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            method.setAccessible(true);
            boolean result = (boolean) method.invoke(preferenceManager, preferenceScreen);
            if(result && preferenceScreen != null) {
                preferencesBound = true;
                if(activityCreated) {
                    scheduleBindPreferences();
                }
            }
        } catch (Exception e) {
            // hidden PreferenceManager API not reachable; ignored
        }
    }
}
