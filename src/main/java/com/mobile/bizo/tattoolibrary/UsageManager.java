/*
 * Keeps the app's lasting usage state in one private SharedPreferences file: counters, one-off
 * flags, timestamps, lists of paths, and flags keyed per path or per author. Every public method
 * goes through getPrefs and the small typed helpers below. So a missing key always reads as 0,
 * false, 0L or an empty set, and each write is committed before the method returns. Several public
 * names are aliases that read or write the same key, so a value set through one is seen through
 * the other. Keys built from a prefix plus a path or hash give each item its own entry.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Usage counters and flags, kept in SharedPreferences.
 */
public class UsageManager {

    /**
     * The name of the preferences file; changing it starts every counter and flag from its default
     * again.
     */
    private static final String PREFS_NAME = "usage";
    /**
     * 86,400,000 milliseconds, used to turn a millisecond difference into days.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static final String LAUNCH_COUNT_KEY = "launch_count";
    private static final String SESSION_COUNTER_KEY = "session_counter";
    private static final String GALLERY_OPEN_COUNT_KEY = "gallery_open_count";
    private static final String USERS_CONTENT_VIEW_COUNT_KEY = "users_content_view_count";
    private static final String SHARE_COUNT_KEY = "share_count";
    private static final String EXTRA_TATTOOS_COUNT_KEY = "extra_tattoos_count";
    /**
     * Shared by setExtraTattoosUpdated and the downloaded-dialog pending methods, which are two
     * names for one flag.
     */
    private static final String EXTRA_TATTOOS_UPDATED_KEY = "extra_tattoos_updated";
    private static final String FIRST_SETUP_DONE_KEY = "first_setup_done";
    /**
     * Read by both isTutorialShown and wasTutorialShown.
     */
    private static final String TUTORIAL_SHOWN_KEY = "tutorial_shown";
    private static final String ONBOARDING_COMPLETED_KEY = "onboarding_completed";
    private static final String PRO_REMINDER_SHOWN_KEY = "pro_reminder_shown";
    private static final String AUTOLOAD_PRO_BUY_KEY = "autoload_pro_buy";
    private static final String AUTOLOAD_NEW_USERS_CONTENT_KEY = "autoload_new_users_content";
    /**
     * The key's mere presence records that the user answered the ads consent, whatever value it
     * holds.
     */
    private static final String PERSONALIZED_ADS_KEY = "personalized_ads_accepted";
    private static final String SUBSCRIBED_KEY = "subscribed";
    private static final String SUBSCRIPTION_BOUGHT_KEY = "subscription_bought";
    private static final String SUBSCRIPTION_PRICE_KEY = "subscription_price";
    private static final String PROMOTION_ACTIVE_KEY = "promotion_active";
    private static final String LAST_PROMOTION_TIME_KEY = "last_promotion_time";
    private static final String SUGGESTIONS_KEY = "suggestions";
    private static final String FAVORITES_KEY = "favorites";
    /**
     * Stored as a native string set, so unlike suggestions and favorites no order is kept.
     */
    private static final String UNLOCKED_PICTURES_KEY = "unlocked_pictures";
    private static final String LAST_UNLOCKED_WITH_AD_KEY = "last_unlocked_with_ad";
    private static final String UNLOCKED_WITH_SHARE_KEY = "unlocked_with_share";
    /**
     * Each prefix below is joined with a path, hash or option text, giving one key per item, e.g.
     * "picture_added_" followed by the picture's path.
     */
    private static final String PICTURE_ADDED_PREFIX = "picture_added_";
    private static final String TATTOO_REPORTED_PREFIX = "tattoo_reported_";
    private static final String AUTHOR_REPORTED_PREFIX = "author_reported_";
    private static final String OPTION_CLICKED_PREFIX = "option_clicked_";
    private static final String UPLOAD_SYSTEM_GALLERY_INFO_SHOWN_KEY = "upload_system_gallery_info_shown";
    private static final String TEST_MODE_KEY = "test_mode";
    private static final String WATERMARK_REMOVED_KEY = "watermark_removed";
    private static final String FEEDBACK_ACTION_TAKEN_KEY = "feedback_action_taken";
    private static final String UNDO_ADD_TATTOO_LOGGED_KEY = "undo_add_tattoo_logged";
    private static final String LAYER_SWITCH_LOGGED_KEY = "layer_switch_logged";
    private static final String DELETE_TATTOO_LOGGED_KEY = "delete_tattoo_logged";

    /**
     * Fetched again on every call; the platform hands back the same instance for the same file
     * name, so this does not reload the file each time.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(Context context, String key) {
        // A missing key reads as false, so every flag starts off.
        return getPrefs(context).getBoolean(key, false);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        // commit writes to storage before returning, unlike apply, so a following read in any
        // process sees the new value.
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    private static int getInt(Context context, String key) {
        // A missing key reads as 0, so every counter starts at zero.
        return getPrefs(context).getInt(key, 0);
    }

    private static void setInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    private static void increment(Context context, String key) {
        // Reads, adds one and writes back. The first call stores 1, and at Integer.MAX_VALUE the
        // int addition wraps to Integer.MIN_VALUE.
        setInt(context, key, getInt(context, key) + 1);
    }

    /**
     * Ordered set of texts stored one a line.
     */
    private static Set<String> getLines(Context context, String key) {
        // A missing key reads as the empty string.
        String stored = getPrefs(context).getString(key, "");
        // The isEmpty check matters because "".split("\n") yields one empty element, which would
        // make an empty list read back as a set holding "". Duplicates collapse and the first
        // order is kept: stored "a\nb\na" reads as [a, b].
        return new LinkedHashSet<String>(TextUtils.isEmpty(stored) ? Arrays.<String>asList() : Arrays.asList(stored.split("\n")));
    }

    private static void setLines(Context context, String key, Iterable<String> lines) {
        // An empty iterable stores "", which getLines reads back as an empty set. A path that
        // itself contains a newline would come back as two entries.
        getPrefs(context).edit().putString(key, TextUtils.join("\n", lines)).commit();
    }

    public static int getLaunchCount(Context context) {
        return getInt(context, LAUNCH_COUNT_KEY);
    }

    public static void incrementLaunchCount(Context context) {
        increment(context, LAUNCH_COUNT_KEY);
    }

    public static void setSessionCounter(Context context, int value) {
        setInt(context, SESSION_COUNTER_KEY, value);
    }

    public static int getGalleryOpenCount(Context context) {
        return getInt(context, GALLERY_OPEN_COUNT_KEY);
    }

    public static void incrementGalleryOpenCount(Context context) {
        increment(context, GALLERY_OPEN_COUNT_KEY);
    }

    public static int getUsersContentViewCount(Context context) {
        return getInt(context, USERS_CONTENT_VIEW_COUNT_KEY);
    }

    public static void incrementUsersContentViewCount(Context context) {
        increment(context, USERS_CONTENT_VIEW_COUNT_KEY);
    }

    public static int getShareCount(Context context) {
        return getInt(context, SHARE_COUNT_KEY);
    }

    /**
     * Uses the same one-step increment as the other counters.
     */
    public static void increaseShareCount(Context context) {
        increment(context, SHARE_COUNT_KEY);
    }

    public static int getExtraTattoosCount(Context context) {
        return getInt(context, EXTRA_TATTOOS_COUNT_KEY);
    }

    public static void setExtraTattoosCount(Context context, int count) {
        // Overwrites the count rather than adding to it.
        setInt(context, EXTRA_TATTOOS_COUNT_KEY, count);
    }

    /**
     * The number of downloaded extra tattoos, shown by the downloaded dialog.
     */
    public static int getDownloadedTattoosCount(Context context) {
        // The same value as getExtraTattoosCount, under the name the dialog code uses.
        return getExtraTattoosCount(context);
    }

    /**
     * Set when a download brought extra tattoos; the downloaded dialog is pending until then shown.
     */
    public static void setExtraTattoosUpdated(Context context, boolean updated) {
        setBoolean(context, EXTRA_TATTOOS_UPDATED_KEY, updated);
    }

    public static boolean isDownloadedDialogPending(Context context) {
        // Reads the flag that setExtraTattoosUpdated writes.
        return getBoolean(context, EXTRA_TATTOOS_UPDATED_KEY);
    }

    public static void setDownloadedDialogPending(Context context, boolean pending) {
        // Writes the same flag as setExtraTattoosUpdated, so clearing it here also clears the
        // updated state.
        setExtraTattoosUpdated(context, pending);
    }

    public static boolean isFirstSetupDone(Context context) {
        return getBoolean(context, FIRST_SETUP_DONE_KEY);
    }

    public static void setFirstSetupDone(Context context, boolean done) {
        setBoolean(context, FIRST_SETUP_DONE_KEY, done);
    }

    public static boolean isTutorialShown(Context context) {
        return getBoolean(context, TUTORIAL_SHOWN_KEY);
    }

    public static boolean wasTutorialShown(Context context) {
        // The same key as isTutorialShown.
        return isTutorialShown(context);
    }

    public static void setTutorialShown(Context context, boolean shown) {
        setBoolean(context, TUTORIAL_SHOWN_KEY, shown);
    }

    public static boolean isOnboardingCompleted(Context context) {
        return getBoolean(context, ONBOARDING_COMPLETED_KEY);
    }

    public static void setOnboardingCompleted(Context context, boolean completed) {
        setBoolean(context, ONBOARDING_COMPLETED_KEY, completed);
    }

    public static boolean isProReminderShown(Context context) {
        return getBoolean(context, PRO_REMINDER_SHOWN_KEY);
    }

    public static void setProReminderShown(Context context) {
        // Takes no value and always writes true.
        setBoolean(context, PRO_REMINDER_SHOWN_KEY, true);
    }

    public static boolean isAutoloadProBuy(Context context) {
        return getBoolean(context, AUTOLOAD_PRO_BUY_KEY);
    }

    public static void setAutoloadProBuy(Context context, boolean autoload) {
        setBoolean(context, AUTOLOAD_PRO_BUY_KEY, autoload);
    }

    public static boolean isAutoloadNewUsersContent(Context context) {
        return getBoolean(context, AUTOLOAD_NEW_USERS_CONTENT_KEY);
    }

    public static void setAutoloadNewUsersContent(Context context, boolean autoload) {
        setBoolean(context, AUTOLOAD_NEW_USERS_CONTENT_KEY, autoload);
    }

    public static void clearAutoloadFlags(Context context) {
        // Both keys are removed in one commit, after which both read as false, as if never set.
        getPrefs(context).edit().remove(AUTOLOAD_PRO_BUY_KEY).remove(AUTOLOAD_NEW_USERS_CONTENT_KEY).commit();
    }

    public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
        // Stores either answer. Because isAdsConsentSet checks only whether the key exists,
        // storing false still counts as answered.
        setBoolean(context, PERSONALIZED_ADS_KEY, accepted);
    }

    /**
     * True once the user answered the ads consent either way.
     */
    public static boolean isAdsConsentSet(Context context) {
        // contains, not getBoolean, so a stored false and a stored true both return true; only a
        // missing key returns false.
        return getPrefs(context).contains(PERSONALIZED_ADS_KEY);
    }

    public static void setSubscribed(Context context, boolean subscribed) {
        setBoolean(context, SUBSCRIBED_KEY, subscribed);
    }

    /**
     * A subscriber keeps the pro button to manage the subscription.
     */
    public static boolean isProButtonEnabled(Context context) {
        // Reads the subscribed flag written by setSubscribed.
        return getBoolean(context, SUBSCRIBED_KEY);
    }

    public static void setSubscriptionBought(Context context, boolean bought) {
        setBoolean(context, SUBSCRIPTION_BOUGHT_KEY, bought);
    }

    /**
     * Whoever bought the subscription once pays for it again rather than trying it for free.
     */
    public static boolean isPayable(Context context) {
        // Reads the flag written by setSubscriptionBought.
        return getBoolean(context, SUBSCRIPTION_BOUGHT_KEY);
    }

    public static String getSubscriptionPrice(Context context) {
        // Null until a price has been stored.
        return getPrefs(context).getString(SUBSCRIPTION_PRICE_KEY, null);
    }

    public static void setSubscriptionPrice(Context context, String price) {
        // On Android, putString with a null value removes the key, so getSubscriptionPrice returns
        // null again.
        getPrefs(context).edit().putString(SUBSCRIPTION_PRICE_KEY, price).commit();
    }

    public static boolean isPromotionActive(Context context) {
        return getBoolean(context, PROMOTION_ACTIVE_KEY);
    }

    public static void setPromotionActive(Context context, boolean active) {
        setBoolean(context, PROMOTION_ACTIVE_KEY, active);
    }

    public static long getLastPromotionTime(Context context) {
        // 0 when no promotion time has been stored.
        return getPrefs(context).getLong(LAST_PROMOTION_TIME_KEY, 0L);
    }

    public static void setLastPromotionTime(Context context, long time) {
        getPrefs(context).edit().putLong(LAST_PROMOTION_TIME_KEY, time).commit();
    }

    /**
     * Paths of the pictures the promotion offers.
     */
    public static Set<String> getSuggestions(Context context) {
        return getLines(context, SUGGESTIONS_KEY);
    }

    public static void setSuggestions(Context context, String[] paths) {
        // Array order is kept in storage, and duplicate paths collapse when read back.
        setLines(context, SUGGESTIONS_KEY, Arrays.asList(paths));
    }

    /**
     * Paths of the favorite pictures, in the order they were saved.
     */
    public static Set<String> getFavorites(Context context) {
        return getLines(context, FAVORITES_KEY);
    }

    public static void saveFavorites(Context context, List<? extends BitmapCacheConfig> favorites) {
        // Only the paths are kept, in list order; the call replaces the whole stored list.
        List<String> paths = new ArrayList<String>();
        for (BitmapCacheConfig favorite : favorites) {
            paths.add(favorite.getPath());
        }
        setLines(context, FAVORITES_KEY, paths);
    }

    public static void addUnlockedPicture(Context context, String path) {
        // The set returned by getStringSet must not be modified, so a copy is edited and stored.
        // Adding a path that is already there leaves the set unchanged.
        Set<String> unlocked = new HashSet<String>(getPrefs(context).getStringSet(UNLOCKED_PICTURES_KEY, new HashSet<String>()));
        unlocked.add(path);
        getPrefs(context).edit().putStringSet(UNLOCKED_PICTURES_KEY, unlocked).commit();
    }

    public static boolean isPictureUnlocked(Context context, String path) {
        // A missing key falls back to an empty set, so nothing counts as unlocked at first.
        return getPrefs(context).getStringSet(UNLOCKED_PICTURES_KEY, new HashSet<String>()).contains(path);
    }

    public static int getUnlockedCount(Context context) {
        // Counts distinct paths, since the set holds each path once.
        return getPrefs(context).getStringSet(UNLOCKED_PICTURES_KEY, new HashSet<String>()).size();
    }

    public static boolean wasLastUnlockedWithAd(Context context) {
        return getBoolean(context, LAST_UNLOCKED_WITH_AD_KEY);
    }

    public static void setLastUnlockedWithAd(Context context, boolean withAd) {
        setBoolean(context, LAST_UNLOCKED_WITH_AD_KEY, withAd);
    }

    public static boolean wasUnlockedWithShare(Context context) {
        return getBoolean(context, UNLOCKED_WITH_SHARE_KEY);
    }

    public static void setUnlockedWithShare(Context context, boolean withShare) {
        setBoolean(context, UNLOCKED_WITH_SHARE_KEY, withShare);
    }

    /**
     * Days since the picture was first listed; a picture never listed counts as added now.
     */
    public static float getDaysSinceAdded(Context context, String path) {
        // 0 marks a path that markPicturesAdded never recorded.
        long addedAt = getPrefs(context).getLong(PICTURE_ADDED_PREFIX + path, 0L);
        // A picture recorded 36 hours ago gives 129,600,000 / 86,400,000 = 1.5 days.
        return addedAt == 0L ? 0f : (System.currentTimeMillis() - addedAt) / (float) DAY_MILLIS;
    }

    /**
     * Records when each picture is first listed.
     */
    public static void markPicturesAdded(Context context, List<? extends BitmapCacheConfig> pictures) {
        // One editor collects every new timestamp, so the whole list is written in a single
        // commit.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // All pictures recorded by one call share the same timestamp.
        long now = System.currentTimeMillis();
        for (BitmapCacheConfig picture : pictures) {
            // The check reads what is already stored, so a picture keeps its first timestamp on
            // later calls. A path listed twice in one call is put twice, with the same time.
            if (!getPrefs(context).contains(PICTURE_ADDED_PREFIX + picture.getPath())) {
                editor.putLong(PICTURE_ADDED_PREFIX + picture.getPath(), now);
            }
        }
        editor.commit();
    }

    public static boolean isTattooReported(Context context, String path) {
        // One flag per path; a path never reported reads as false.
        return getBoolean(context, TATTOO_REPORTED_PREFIX + path);
    }

    public static void setTattooReported(Context context, String path, boolean reported) {
        setBoolean(context, TATTOO_REPORTED_PREFIX + path, reported);
    }

    public static boolean isAuthorReported(Context context, String authorHash) {
        // One flag per author hash, default false.
        return getBoolean(context, AUTHOR_REPORTED_PREFIX + authorHash);
    }

    public static void setAuthorReported(Context context, String authorHash, boolean reported) {
        setBoolean(context, AUTHOR_REPORTED_PREFIX + authorHash, reported);
    }

    public static boolean isUploadSystemGalleryInfoShown(Context context) {
        return getBoolean(context, UPLOAD_SYSTEM_GALLERY_INFO_SHOWN_KEY);
    }

    public static void setUploadSystemGalleryInfoShown(Context context, boolean shown) {
        setBoolean(context, UPLOAD_SYSTEM_GALLERY_INFO_SHOWN_KEY, shown);
    }

    public static boolean isTestMode(Context context) {
        return getBoolean(context, TEST_MODE_KEY);
    }

    public static boolean isTestModeEnabled(Context context) {
        return isTestMode(context);
    }

    public static void setTestModeEnabled(Context context, boolean enabled) {
        setBoolean(context, TEST_MODE_KEY, enabled);
    }

    public static boolean isWatermarkRemoved(Context context) {
        return getBoolean(context, WATERMARK_REMOVED_KEY);
    }

    public static void setWatermarkRemoved(Context context, boolean removed) {
        setBoolean(context, WATERMARK_REMOVED_KEY, removed);
    }

    public static boolean isFeedbackActionTaken(Context context) {
        return getBoolean(context, FEEDBACK_ACTION_TAKEN_KEY);
    }

    public static void setFeedbackActionTaken(Context context, boolean taken) {
        setBoolean(context, FEEDBACK_ACTION_TAKEN_KEY, taken);
    }

    public static boolean isUndoAddTattooLogged(Context context) {
        return getBoolean(context, UNDO_ADD_TATTOO_LOGGED_KEY);
    }

    public static void setUndoAddTattooLogged(Context context, boolean logged) {
        setBoolean(context, UNDO_ADD_TATTOO_LOGGED_KEY, logged);
    }

    public static boolean isLayerSwitchLogged(Context context) {
        return getBoolean(context, LAYER_SWITCH_LOGGED_KEY);
    }

    public static void setLayerSwitchLogged(Context context, boolean logged) {
        setBoolean(context, LAYER_SWITCH_LOGGED_KEY, logged);
    }

    public static boolean isDeleteTattooLogged(Context context) {
        return getBoolean(context, DELETE_TATTOO_LOGGED_KEY);
    }

    public static void setDeleteTattooLogged(Context context, boolean logged) {
        setBoolean(context, DELETE_TATTOO_LOGGED_KEY, logged);
    }

    /**
     * Counts the clicks on each editor option.
     */
    public static void logOptionClicked(Context context, Object option) {
        // The option's string form completes the key, so each distinct text gets its own counter;
        // a null option counts under "option_clicked_null".
        increment(context, OPTION_CLICKED_PREFIX + option);
    }
}
