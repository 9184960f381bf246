/*
 * Holds app-wide constants and static helpers. It builds a shared thumbnail bitmap cache when the
 * class is first loaded, gives paths under the app's private files directory, and keeps
 * pro-version flags as booleans in the "preferences" SharedPreferences file. The camera timestamp
 * helpers work as a pair: createTimestampFile makes an empty marker file, and
 * getCameraAppTimestamp reads back its modification time.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AppConsts {

    public static final int DEFAULT_POOL_SIZE = 7;

    public static final String PREFERENCES = "preferences";

    public static final BitmapCache thumbnailCache;

    static {
        // 6 * 1024 * 1024 is 6,291,456, the size passed to the cache. The static block runs once,
        // on first use of AppConsts, and passes this same instance to BitmapCacheConfig.setCache.
        thumbnailCache = new BitmapCache(6 * 1024 * 1024);
        BitmapCacheConfig.setCache(thumbnailCache);
    }

    private static final String PRO_VERSION_KEY = "pro_version";
    private static final String PRO_VERSION_KEY_LEGACY = "pro_version";
    private static final String PRO_UNLOCKED_INSTALL_KEY = "pro_version_unlocked_app_install";

    public static final String FACEBOOK_URL = "https://facebook.com/ExampleStudio";

    private static final String CAMERA_TIMESTAMP_FILE = "cameraAppTimestamp";

    private static final long MIN_PHOTO_FILE_LENGTH = 20 * 1024;

    public static boolean createTimestampFile(Context context) {

        File timestampFile = new File(context.getFilesDir(), CAMERA_TIMESTAMP_FILE);

        try {
            // If the file already exists, createNewFile leaves it untouched and returns false, so
            // its modification time stays from the earlier creation. Only an IOException makes
            // this method return false.
            timestampFile.createNewFile();
        } catch (IOException e) {
            Log.e("Consts", "Camera app timestamp could not be created");
            return false;
        }

        return true;
    }

    public static long getCameraAppTimestamp(Context context){
        File timestampFile = new File(context.getFilesDir(), CAMERA_TIMESTAMP_FILE);

        // File.lastModified gives 0 when the marker file does not exist, so 0 means no marker has
        // been created yet.
        return getFileTimestamp(timestampFile);

    }

    public static File getExtraTattoosDir(Context context) {
        File extraTattoosDir = new File(context.getFilesDir(), "extraTattoos");
        // Creates the folder, with any missing parents, on each call before returning it.
        extraTattoosDir.mkdirs();

        return extraTattoosDir;
    }

    public static long getFileTimestamp(File file) {
        return file.lastModified();
    }

    public static String getStoreLink(Context context) {
        // Builds the store page address from the running app's package name, so each app built on
        // this library links to its own page.
        return "https://play.google.com/store/apps/details?id=" + context.getApplicationInfo().packageName;
    }

    public static File getPhotoCopyFile(Context context) {
        // Only builds the path; the file itself is not created here.
        return new File(context.getFilesDir(), "photoCopy");
    }

    /**
     * A last taken image shorter than this is probably not the photo the camera just took.
     */
    public static long getMinPhotoFileLength(Context context) {
        return MIN_PHOTO_FILE_LENGTH;
    }

    public static File getTextTattoosThumbsDir(Context context) {
        File textTattoosDir = new File(context.getFilesDir(), "textTattoosThumbs");
        textTattoosDir.mkdirs();
        return textTattoosDir;
    }

    public static boolean isProUnlockedOnInstall(Context context) {
        // Reads false when the key has never been written.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PRO_UNLOCKED_INSTALL_KEY, false);
    }

    public static boolean isProVersion(Context context) {
        // Returns true when either stored pro key or the unlocked-on-install flag is true; each
        // defaults to false when absent.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PRO_VERSION_KEY, false)
                || context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PRO_VERSION_KEY_LEGACY, false)
                || isProUnlockedOnInstall(context);
    }

    public static void setProVersion(Context context, boolean isProVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PRO_VERSION_KEY, isProVersion);
        // commit writes the preferences file synchronously, blocking the calling thread until the
        // save finishes.
        editor.commit();
    }

    public static void setProVersionPrefs(Context context, boolean isProVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PRO_VERSION_KEY, isProVersion);
        editor.commit();
    }

    public static void setProUnlockedOnInstall(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // Stored under its own key, which isProVersion ORs in, so setting it to false does not
        // clear a pro flag written by setProVersion.
        editor.putBoolean(PRO_UNLOCKED_INSTALL_KEY, value);
        editor.commit();
    }
}
