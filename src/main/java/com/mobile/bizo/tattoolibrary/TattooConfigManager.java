package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps an index of named config entries whose insertion order is their recency: the last entry is
 * the newest.
 */
public class TattooConfigManager extends ConfigDataManager {

    public static interface DownloadListener {

        /**
         * Called after the additional data of a named entry has been downloaded
         *
         * @param key entry name
         * @param downloaded result of the additional data download
         */
        void onEntryDownloaded(String key, boolean downloaded);
    }

    /**
     * Insertion order is the recency order. moveToMostRecent re-inserts an entry to push it to the
     * end, and the download lists the entries from the end.
     */
    protected LinkedHashMap<String, Map<String, String>> entriesByName = new LinkedHashMap<String, Map<String, String>>();

    protected DownloadListener listener;

    public TattooConfigManager(Context context, String[] configListUrls, String prefsName) {
        super(context, configListUrls, prefsName);
    }

    public TattooConfigManager(Context context, ConfigListsAddresses configAddresses, String prefsName) {
        super(context, configAddresses, prefsName);
    }

    public TattooConfigManager(Context context, String[] configListUrls, boolean usePaidVersionList, String prefsName) {
        super(context, configListUrls, usePaidVersionList, prefsName);
    }

    protected synchronized void clearEntries() {
        entriesByName.clear();
    }

    /**
     * Compares by map equality and scans every value.
     */
    protected synchronized boolean containsEntry(Map<String, String> entry) {
        return entriesByName.containsValue(entry);
    }

    protected TattooLibraryApp getTattooApp() {
        return (TattooLibraryApp) context.getApplicationContext();
    }

    protected boolean isAppReady() {
        return getTattooApp().isProFeatureEnabled();
    }

    @Override
    protected boolean downloadAdditionalData(ConfigDownloadTask task, Map<String, String> entry) {
        boolean downloaded = super.downloadAdditionalData(task, entry);

        // Post-download work and listener calls happen only while the pro feature is enabled.
        if (isAppReady()) {
            moveTempFilesToDestinationFiles(entry);

            String key = entry.get("name");

            // Entries without a "name" are never reported to the listener.
            if (key != null && listener != null) {
                listener.onEntryDownloaded(key, downloaded);
            }
        }

        return downloaded;
    }

    @Override
    protected List<Map<String, String>> onEntriesDownloaded(ConfigDownloadTask task, List<Map<String, String>> entries, ConfigDataListener listener) {
        List<Map<String, String>> result = entries;

        if(isAppReady()) {
            // These are copies, so adding path labels to them leaves the maps in entries
            // unchanged.
            List<Map<String, String>> saved = new ArrayList<Map<String, String>>();
            for(Map<String, String> e: entries) {
                Map<String, String> m = new HashMap<String, String>(e);
                saved.add(m);

                for(AdditionalDataDownloadConfiguration conf: additionalDownloadConfigurations) {
                    File destFile = conf.getDownloadDestinationFile(e.get(conf.keyWithAddress));
                    m.put(conf.getDownloadFilePersistanceLabel(), destFile.getAbsolutePath());
                }
            }

            // save copies of the entries with their destination file paths
            saveInSharedPreferences(saved, true);

            // Keeps download order and drops entries equal to one already added.
            Set<Map<String, String>> categoryEntries = new LinkedHashSet<Map<String, String>>();
            for (Map<String, String> e : entries) {
                if(e.get("categorykey") != null) {
                    categoryEntries.add(e);
                }
            }

            // index entries by name
            clearEntries();
            for (Map<String, String> e : entries) {
                String key = e.get("name");
                if (key != null) {
                    putEntry(key, e);
                }
            }

            Set<Map<String, String>> otherEntries = new LinkedHashSet<Map<String, String>>();
            for(Map<String, String> e: entries) {
                // After indexing, this collects entries with neither a category key nor a name. It
                // also collects a named entry whose name was taken by a later entry, since only
                // the last one with a given name stays indexed.
                if(!categoryEntries.contains(e) && !containsEntry(e)) {
                    otherEntries.add(e);
                }
            }

            getTattooApp().getPicturesManager().refreshCategories();

            List<Map<String, String>> downloadedEntries = new ArrayList<Map<String, String>>();

            // download category entries first
            result = downloadedEntries;
            for (Map<String, String> e : categoryEntries) {
                // An entry whose download fails is left out of the result.
                if (downloadAdditionalData(task, e)) {
                    // downloaded succesfully
                    downloadedEntries.add(e);
                }
            }

            // then add the named entries, newest first, without downloading them. The index
            // stays filled, so moveToMostRecent still finds them.
            List<Map<String, String>> namedEntries;
            synchronized (this) {
                namedEntries = new ArrayList<Map<String, String>>(entriesByName.values());
            }
            Collections.reverse(namedEntries);
            for (Map<String, String> e : namedEntries) {
                // An entry with a category key is already in the result.
                if(categoryEntries.contains(e)) continue;

                // enrich the entry with its destination file paths
                for(AdditionalDataDownloadConfiguration conf: additionalDownloadConfigurations) {
                    File destFile = conf.getDownloadDestinationFile(e.get(conf.keyWithAddress));
                    // Unlike the saved copies above, this changes the original entry map.
                    e.put(conf.getDownloadFilePersistanceLabel(), destFile.getAbsolutePath());
                }

                downloadedEntries.add(e);
            }
            for (Map<String, String> e : otherEntries) {
                if (downloadAdditionalData(task, e)) {
                    downloadedEntries.add(e);
                }
            }

            if(listener != null) {
                // The listener may replace the list, and its result is what gets saved and
                // returned.
                result = listener.onConfigEntriesObtained(this, downloadedEntries);
            }

            saveInSharedPreferences(result, true);
        } else {
            result = super.onEntriesDownloaded(task, entries, listener);
        }

        return result;
    }

    protected boolean isFirstLaunch() {
        return UsageManager.getLaunchCount(context) == 0;
    }

    /**
     * Moves the given entry to the end of the entry order, making it the newest one
     *
     * @param key entry name
     * @return whether an entry with the given name exists
     */
    public synchronized boolean moveToMostRecent(String key) {
        // Re-putting an existing key keeps its old position in a LinkedHashMap, so the entry is
        // removed first to move it to the end.
        Map<String, String> entry = entriesByName.remove(key);
        if(entry == null) {
            return false;
        }
        entriesByName.put(key, entry);
        return true;
    }

    protected synchronized void putEntry(String key, Map<String, String> entry) {
        entriesByName.put(key, entry);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
