/*
 * Builds the app's settings screen from a preference XML and exposes static helpers that read and
 * write the stored flags in the default SharedPreferences. onCreateView finds each preference by
 * key and attaches click handlers that forward to the host activity through SettingsListener. It
 * also removes entries turned off by overridable flags or by the application object, and adds
 * account and editing-method entries at runtime. The host must implement SettingsListener, which
 * onAttach enforces. Most keys come from string resources, but the account and ranking keys are
 * fixed strings.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

public class SettingsFragment extends PreferenceFragmentBase {
    /**
     * Assigned in onAttach to the host activity. Every click handler calls through it, so clicks
     * only work while the fragment is attached.
     */
    private SettingsListener listener;
    
    /**
     * Callbacks the host activity implements. Each receives this fragment when its preference is
     * tapped; taps on the terms-of-service entry arrive as onRootSelected.
     */
    public static interface SettingsListener {
        public void onPhotosSelected(SettingsFragment fragment);
        public void onRootSelected(SettingsFragment fragment);
        public void onGdprChanged(SettingsFragment fragment, boolean isAccepted);
        public void onDeleteDataSelected(SettingsFragment fragment);
        public void onPolicySelected(SettingsFragment fragment);
        public void onVersionSelected(SettingsFragment fragment);
    }
    
    /**
     * Each key helper reads its key from string resources, so the static getters and the
     * findPreference lookups in onCreateView address the same stored entry.
     */
    protected static String photosKey(Context context) {
        return context.getString(R.string.settings_photos_key);
    }
    
    protected static String rootKey(Context context) {
        return context.getString(R.string.settings_root_key);
    }
    
    protected static String versionKey(Context context) {
        return context.getString(R.string.settings_version_key);
    }
    
    protected static String policyKey(Context context) {
        return context.getString(R.string.settings_policy_key);
    }
    
    protected static String tosKey(Context context) {
        return context.getString(R.string.settings_tos_key);
    }
    
    protected static String otherCategoryKey(Context context) {
        return context.getString(R.string.settings_other_category_key);
    }
    
    protected static String gdprKey(Context context) {
        return context.getString(R.string.settings_gdpr_key);
    }
    
    protected static String profilerKey(Context context) {
        return context.getString(R.string.settings_profiler_key);
    }
    
    protected static String deleteDataKey(Context context) {
        return context.getString(R.string.settings_delete_data_key);
    }
    
    protected static String downloadKey(Context context) {
        return context.getString(R.string.settings_download_key);
    }
    
    private static String extraTattoosKey(Context context) {
        return context.getString(R.string.settings_extratattoos_key);
    }
    
    protected static String promotionKey(Context context) {
        return context.getString(R.string.settings_promotion_key);
    }
    
    private static String rateKey(Context context) {
        return context.getString(R.string.settings_rate_key);
    }
    
    protected static String tutorialKey(Context context) {
        return context.getString(R.string.settings_tutorial_key);
    }
    
    protected static String notificationCategoryKey(Context context) {
        return context.getString(R.string.settings_notification_category_key);
    }
    
    /**
     * Stored values of the app-method preference. The mode checks compare against these exactly,
     * so with nothing stored (read as "") neither simple nor advanced mode is reported.
     */
    protected static final String SIMPLE_VALUE = "simple";
    protected static final String ADVANCED_VALUE = "advanced";
    
    protected static String appMethodKey(Context context) {
        return context.getString(R.string.settings_app_method_key);
    }

    /**
     * A fixed key, not a resource, used to find the account entry or to key the one created at
     * runtime.
     */
    protected static String userAccountKey(Context context) {
        return "userAccount";
    }

    protected static String rankingKey(Context context) {
        return "ranking";
    }

    protected static String appCategoryKey(Context context) {
        return context.getString(R.string.settings_app_category_key);
    }

    /**
     * Case-sensitive comparison, unlike the check of the remote editing_method value in
     * onCreateView, which ignores case and trims.
     */
    public static boolean isAdvancedMode(Context context) {
        return ADVANCED_VALUE.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(appMethodKey(context), ""));
    }

    /**
     * Each boolean flag defaults to true when it has never been written, so a fresh install reads
     * every feature as enabled, GDPR acceptance included.
     */
    public static boolean isDownloadEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(downloadKey(context), true);
    }
    
    public static boolean isExtraTattoosEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(extraTattoosKey(context), true);
    }

    public static boolean isGdprAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(gdprKey(context), true);
    }
    
    public static boolean isSimpleMode(Context context) {
        return SIMPLE_VALUE.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(appMethodKey(context), ""));
    }
    
    public static boolean isPromotionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(promotionKey(context), true);
    }
    
    public static boolean isRateEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(rateKey(context), true);
    }
    
    public static boolean isTutorialEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(tutorialKey(context), true);
    }

    public static void setGdprAccepted(Context context, boolean isAccepted) {
        // commit() writes to storage before returning and blocks the calling thread while it does;
        // the same holds for the other setters.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(gdprKey(context), isAccepted).commit();
    }

    public static void setAdvancedMode(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(appMethodKey(context), ADVANCED_VALUE).commit();
    }

    public static void setSimpleMode(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(appMethodKey(context), SIMPLE_VALUE).commit();
    }
    
    public static void setTutorialEnabled(Context context, boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(tutorialKey(context), isEnabled).commit();
    }

    /**
     * Assigned only when publishing is enabled, in onCreateView. Otherwise it stays null and
     * updateUserAccountSummary does nothing.
     */
    protected Preference userAccountPref;
    protected ListPreference methodPref;
    protected Preference extraPref;

    /**
     * Does nothing unless the account entry exists, which only happens when publishing is
     * enabled. A null account shows an empty summary. Database errors are logged and swallowed.
     */
    protected void updateUserAccountSummary() {
        if (userAccountPref != null) {
            try {
                // This assumes the application is a TattooLibraryApp. A failed cast or a failing
                // database read is caught below, which leaves the summary unchanged.
                String userAccount = ((TattooLibraryApp) getActivity().getApplication()).getUsersContentDb().getLocalAuthor();
                userAccountPref.setSummary(userAccount == null ? "" : userAccount);
            } catch (Throwable e) {
                Log.e("SettingsFragment", "updateUserAccountPrefSummary has failed", e);
            }
        }
    }

    /**
     * Hooks for subclasses. Each returns false here, so onCreateView removes the photos, policy
     * and profiler entries unless a subclass returns true.
     */
    protected boolean isPhotosEnabled() {
        return false;
    }
    
    protected boolean isPolicyEnabled() {
        return false;
    }
    
    protected boolean isProfilerEnabled() {
        return false;
    }

    /**
     * Reads the pro status on each call, and the click listener captures that value. Calling this
     * again after the status changes updates both the text and the click behaviour. It assumes the
     * version preference exists; if the key were missing, versionPref would be null and the
     * setTitle call would throw.
     */
    public void updateVersionPref() {
        Preference versionPref = findPreference(versionKey(getActivity()));
        
        final boolean isPro = AppConsts.isProVersion(getActivity());
        
        versionPref.setTitle(isPro ? R.string.settings_app_version_pro : R.string.settings_app_version_free);
        versionPref.setSummary(isPro ? R.string.main_pro_info : R.string.settings_app_version_free_summary);
        versionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // For pro users the tap does nothing, but returning true still consumes it.
                if(!isPro) {
                    listener.onVersionSelected(SettingsFragment.this);
                }
                return true;
            }
        });
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (SettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSettingsChosenCallback");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // Loads the XML only when the root preference is not already present, so building the view
        // again does not add every preference a second time.
        if(findPreference(rootKey(getContext())) == null) {
            setPreferencesFromResource(R.xml.preferences);
        }

        TattooLibraryApp app = (TattooLibraryApp) getActivity().getApplication();
        
        updateVersionPref();
        
        final Preference promotionPref = findPreference(promotionKey(getActivity()));
        // The entry is removed from its category, not just hidden. This assumes the notification
        // category exists whenever the promotion entry does; otherwise the lookup returns null and
        // the call fails.
        if(promotionPref != null && !app.isPromotionEnabled()) {
        	((PreferenceCategory) findPreference(notificationCategoryKey(getActivity()))).removePreference(promotionPref);
        }

        Preference policyPref = findPreference(policyKey(getActivity()));
        if (policyPref != null) {
            // The listener is attached before any removal, so a subclass that enables the policy
            // entry gets a working click handler.
            policyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.onPolicySelected(SettingsFragment.this);
                    return true;
                }
            });
            if (!isPolicyEnabled()) {
                ((PreferenceCategory) findPreference(otherCategoryKey(getActivity()))).removePreference(policyPref);
            }
        }

        
        Preference tosPref = findPreference(tosKey(getActivity()));
        if(tosPref != null) {
	        tosPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        	
	        	@Override
	        	public boolean onPreferenceClick(Preference preference) {
	        		 listener.onRootSelected(SettingsFragment.this);
	        		 return true;
	        	}
	        });
        }
        
        CheckBoxPreference gdprPref = (CheckBoxPreference) findPreference(gdprKey(getActivity()));
        if(gdprPref != null) {
            // The checkbox starts from AppLibraryActivity's personalized-ads state, not from the
            // locally stored GDPR flag. A CheckBoxPreference toggles and saves its value before
            // the click listener runs, so isGdprAccepted then reports the newly chosen state.
            gdprPref.setChecked(AppLibraryActivity.isPersonalizedAdsAccepted(getActivity()));
            gdprPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.onGdprChanged(SettingsFragment.this, isGdprAccepted(getActivity()));
                    return true;
                }
            });
            
            // Where GDPR consent is not required, the entry is removed from the screen entirely.
            if(!AppLibraryActivity.isGDPRRequired(getActivity())) {
                ((PreferenceCategory) findPreference(otherCategoryKey(getActivity()))).removePreference(gdprPref);
            }
        }

        Preference profilerPref = findPreference(profilerKey(getActivity()));
        if (profilerPref != null && !isProfilerEnabled()) {
            ((PreferenceCategory) findPreference(otherCategoryKey(getActivity()))).removePreference(profilerPref);
        }

        Preference deleteDataPref = findPreference(deleteDataKey(getActivity()));
        if (deleteDataPref != null) {
            deleteDataPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.onDeleteDataSelected(SettingsFragment.this);
                    return true;
                }
            });
        }
        
        Preference photosPref = findPreference(photosKey(getActivity()));
        if(photosPref != null) {
            photosPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.onPhotosSelected(SettingsFragment.this);
                    return true;
                }
            });
            
            if(!isPhotosEnabled()) {
                ((PreferenceCategory) findPreference(otherCategoryKey(getActivity()))).removePreference(photosPref);
            }
        }

        // Reuses an account entry already in the hierarchy and creates one only when it is
        // missing. The summary is then refreshed from the stored local author.
        if (app.isPublishEnabled()) {
            userAccountPref = findPreference(userAccountKey(getContext()));
            if (userAccountPref == null) {
                userAccountPref = createUserAccountPref();
            }
            updateUserAccountSummary();
        }

        // The method chooser is added only when analytics and the method setting are both enabled,
        // the remote editing_method value names neither mode, and no chooser exists yet. For
        // example, a remote value of " Simple " trims to "Simple", matches while ignoring case,
        // and so no list is shown.
        if (app.isAnalyticsEnabled() && app.isMethodSettingEnabled()) {
            String editingMethod = FirebaseHelper.getFCMString(getContext(), "editing_method", "").trim();
            if (!SIMPLE_VALUE.equalsIgnoreCase(editingMethod) && !ADVANCED_VALUE.equalsIgnoreCase(editingMethod) && findPreference(appMethodKey(getContext())) == null) {
                final ListPreference methodList = new ListPreference(getContext());
                methodList.setKey(appMethodKey(getContext()));
                methodList.setTitle(R.string.settings_app_method);
                methodList.setEntries(R.array.settings_app_method_labels_array);
                methodList.setEntryValues(R.array.settings_app_method_values_array);
                // The default is the first entry value. It is written only when the list is added
                // to its category below, and only if no value is stored yet.
                methodList.setDefaultValue(methodList.getEntryValues()[0]);
                methodList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Sets the value directly so that getEntry already reflects the new choice
                        // when the summary is set. Returning true lets the framework save the
                        // value as well.
                        methodList.setValue((String) newValue);
                        methodList.setSummary(methodList.getEntry());
                        return true;
                    }
                });
                ((PreferenceCategory) findPreference(appCategoryKey(getActivity()))).addPreference(methodList);
                // Set after the list is added, once the stored or default value is loaded, so the
                // current choice is shown immediately.
                methodList.setSummary(methodList.getEntry());
            }
        }

        CheckBoxPreference tutorialPref = (CheckBoxPreference) findPreference(tutorialKey(getActivity()));
        if(tutorialPref != null) {
            // Ten quick taps toggle the content test mode and re-download the config
            tutorialPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                long lastClickTime;
                int clickCount;

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A tap within 2 seconds of the previous tap extends the run, and a longer gap
                    // restarts the count at 1. For example, taps at 0, 1.5 and 3.0 seconds count
                    // 1, 2 and 3, while a next tap at 5.5 seconds resets the count to 1.
                    if (System.currentTimeMillis() - lastClickTime < 2 * 1000) {
                        clickCount++;
                    } else {
                        clickCount = 1;
                    }
                    lastClickTime = System.currentTimeMillis();
                    if(clickCount >= 10) {
                        // The count resets on the tenth tap, so switching back takes another ten
                        // quick taps. Because each tap also toggles the tutorial checkbox, an
                        // unbroken run of ten leaves the tutorial setting as it was.
                        clickCount = 0;
                        TattooLibraryApp app = (TattooLibraryApp) getContext().getApplicationContext();
                        // Returns early while a config download is running. The count is already
                        // zero, so the ten taps must be repeated.
                        if (app.getExtraTattoosConfig().isDownloadInProgress()) {
                            Toast.makeText(app, "Config download in progress, please try again in a while", Toast.LENGTH_LONG).show();
                            return false;
                        }
                        ContentHelper helper = app.createContentHelper();
                        if (helper == null) {
                            Toast.makeText(app, "Content helper is null", Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // Flips the stored test mode, then clears the cached extra-tattoo config
                        // and resets the last download time to zero before requesting a new config
                        // download.
                        boolean isOn = !UsageManager.isTestModeEnabled(getContext());
                        UsageManager.setTestModeEnabled(getContext(), isOn);
                        app.resetExtraTattoosConfig();
                        helper.setLastDownloadTime(app, 0L);
                        helper.downloadConfig(app, true, 100L);
                        Toast.makeText(app, "Test mode is " + (isOn ? "ON" : "OFF") + ". Downloading config.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return false;
                }
            });
        }
        
        return view;
    }

    /**
     * Adds a clickable account entry to the app category. A tap asks MainActivity, which the host
     * is assumed to be, to pick a Google account. On success the chosen name is stored as the
     * local author and the summary is refreshed; a failure does nothing.
     */
    protected Preference createUserAccountPref() {
        final PreferenceCategory category = (PreferenceCategory) findPreference(appCategoryKey(getActivity()));
        final Preference pref = new Preference(getActivity());
        pref.setKey(userAccountKey(getContext()));
        pref.setTitle(R.string.users_content_account_pref_title);
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) getActivity()).pickGoogleAccount(new MainActivity.AccountPickerCallback() {
                    @Override
                    public void onFailure() {}
                    @Override
                    public void onSuccess(String accountName) {
                        try {
                            ((TattooLibraryApp) getActivity().getApplication()).getUsersContentDb().setLocalAuthor(accountName);
                            updateUserAccountSummary();
                        } catch (Throwable e) {
                            Log.e("SettingsFragment", "updateUserAccountPrefSummary has failed", e);
                        }
                    }
                });
                return true;
            }
        });
        // When onCreateView calls this method, userAccountPref is still null, so this call does
        // nothing. The summary is filled in once onCreateView assigns the returned entry and
        // updates it.
        updateUserAccountSummary();
        // Order 0 places the entry ahead of entries with a higher order. The ranking entry below
        // uses 0 as well.
        pref.setOrder(0);
        category.addPreference(pref);
        return pref;
    }

    /**
     * Same pattern as the account entry. This one opens the users' content ranking through
     * MainActivity and is also placed at order 0 in the app category.
     */
    protected Preference createRankingPref() {
        final PreferenceCategory category = (PreferenceCategory) findPreference(appCategoryKey(getActivity()));
        final Preference pref = new Preference(getActivity());
        pref.setKey(rankingKey(getContext()));
        pref.setTitle("Ranking");
        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) getActivity()).showUsersContentRanking();
                return true;
            }
        });
        pref.setOrder(0);
        category.addPreference(pref);
        return pref;
    }

}
