/*
 * download() drives one synchronous round. It raises the in-progress flag and runs a
 * ConfigDownloadTask that fetches every list. The task calls back onEntriesDownloaded, which
 * fetches each row's files to temp files, drops rows whose files fail, moves the rest into place,
 * records their local paths, lets the listener filter the rows and saves them. All state lives in
 * the SharedPreferences file named prefsName: the rows as one JSON array, the last download time
 * and the notification switch, read back by fromSharedPreferences and the getters.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Downloads config lists and keeps their rows in SharedPreferences. Each list address serves a
 * JSON object {"disableNotification": bool (optional), "entries": [{"key": value, ...}, ...]};
 * the rows of all lists, with their values as strings, make the config. A row's field named by
 * an AdditionalDataDownloadConfiguration holds a file's address: the file is downloaded (checked
 * against the MD5 in the field plus CHECKSUM_SUFFIX, when there is one) and its local path is
 * stored in the row under getDownloadFilePersistanceLabel().
 */
public class ConfigDataManager {

	/**
	 * Told about the rows of a download; returns the rows to keep.
	 */
	public interface ConfigDataListener {
		List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries);
	}

	/**
	 * The addresses of the config lists.
	 */
	public static class ConfigListsAddresses {
		/**
		 * Kept as the array that was given, not a copy.
		 */
		public final String[] urls;

		public ConfigListsAddresses(String... urls) {
			this.urls = urls;
		}
	}

	/**
	 * Files named by a row field (keyWithAddress) are downloaded into directory.
	 */
	public static class AdditionalDataDownloadConfiguration {
		public static final String CHECKSUM_SUFFIX = "_checksum";
		public static final String FILEPATH_SUFFIX = "_filepath";

		public final String keyWithAddress;
		protected final File directory;

		public AdditionalDataDownloadConfiguration(String keyWithAddress, File directory) {
			this.keyWithAddress = keyWithAddress;
			this.directory = directory;
		}

		/**
		 * One file per address, named by the address's MD5 and keeping its extension.
		 */
		public File getDownloadDestinationFile(String address) {
			// String.valueOf turns a null address into "null". The name is the address's MD5 hex
			// plus the extension of its last path segment: a/pic.png gives the hash followed by
			// .png, and a segment with no dot gives no extension.
			String key = String.valueOf(address);
			String name = Uri.parse(key).getLastPathSegment();
			int dot = name != null ? name.lastIndexOf('.') : -1;
			return new File(directory, HashHelper.calculateMD5(key) + (dot >= 0 ? name.substring(dot) : ""));
		}

		protected File getDownloadTempFile(String address) {
			File destination = getDownloadDestinationFile(address);
			// The temp file sits beside the destination, so moving it in is a rename within one
			// directory.
			return new File(destination.getParentFile(), "tmp_" + destination.getName());
		}

		public String getDownloadFilePersistanceLabel() {
			return keyWithAddress + FILEPATH_SUFFIX;
		}
	}

	protected static final String ENTRIES_KEY = "entries";
	protected static final String DISABLE_NOTIFICATION_KEY = "disableNotification";
	protected static final String LAST_DOWNLOAD_TIME_KEY = "lastDownloadTime";

	protected final Context context;
	protected final ConfigListsAddresses configListsAddresses;
	/** Whether the lists are the paid version's; kept for subclasses. */
	protected final boolean usePaidVersionList;
	protected final String prefsName;
	protected final List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new ArrayList<AdditionalDataDownloadConfiguration>();
	/**
	 * volatile, so a thread polling isDownloadInProgress sees the changes made by the downloading
	 * thread.
	 */
	private volatile boolean downloadInProgress;

	public ConfigDataManager(Context context, String[] configListUrls, String prefsName) {
		this(context, configListUrls, false, prefsName);
	}

	public ConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, String prefsName) {
		this(context, configListsAddresses, false, prefsName);
	}

	public ConfigDataManager(Context context, String[] configListUrls, boolean usePaidVersionList, String prefsName) {
		this(context, new ConfigListsAddresses(configListUrls), usePaidVersionList, prefsName);
	}

	private ConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, boolean usePaidVersionList, String prefsName) {
		// The application context, so a manager kept for a long time doesn't hold on to an
		// activity.
		this.context = context.getApplicationContext();
		this.configListsAddresses = configListsAddresses;
		this.usePaidVersionList = usePaidVersionList;
		this.prefsName = prefsName;
	}

	public void addAdditionalDownloadConfiguration(AdditionalDataDownloadConfiguration configuration) {
		additionalDownloadConfigurations.add(configuration);
	}

	/**
	 * Downloads the lists and their files, then keeps the rows that listener (may be null)
	 * returns. Returns those rows, or null when a list couldn't be had (the kept rows stay).
	 */
	public List<Map<String, String>> download(ConfigDataListener listener) {
		// The flag is raised for the whole run and lowered in finally, even when a list fails or
		// an unchecked exception escapes.
		setDownloadInProgress(true);
		try {
			// Runs the task on the calling thread and returns its rows.
			return new ConfigDownloadTask(this, listener).run();
		} catch (IOException e) {
			Log.e("ConfigDataManager", "Config download failed", e);
		} catch (JSONException e) {
			Log.e("ConfigDataManager", "Config list is malformed", e);
		} finally {
			setDownloadInProgress(false);
		}
		return null;
	}

	/**
	 * Downloads the entry's files to temp files. Returns false when one fails; a file already
	 * there (matching the checksum, if any) isn't downloaded again.
	 */
	protected boolean downloadAdditionalData(ConfigDownloadTask task, Map<String, String> entry) {
		for (AdditionalDataDownloadConfiguration conf : additionalDownloadConfigurations) {
			String address = entry.get(conf.keyWithAddress);
			if (address == null || address.isEmpty()) {
				continue;
			}
			String checksum = entry.get(conf.keyWithAddress + AdditionalDataDownloadConfiguration.CHECKSUM_SUFFIX);
			File destination = conf.getDownloadDestinationFile(address);
			File temp = conf.getDownloadTempFile(address);
			// Clears a temp file left by an earlier failed run, so a stale partial file is never
			// moved into place.
			temp.delete();
			try {
				// An existing file is reused when there is no checksum or the checksum matches.
				// The comparison ignores case because calculateMD5 yields lower-case hex while the
				// config may use upper case.
				if (destination.exists() && (checksum == null || checksum.equalsIgnoreCase(HashHelper.calculateMD5(destination)))) {
					continue;
				}
				// The directory may not exist before the first download.
				temp.getParentFile().mkdirs();
				task.downloadFile(address, temp);
				if (checksum != null && !checksum.equalsIgnoreCase(HashHelper.calculateMD5(temp))) {
					throw new IOException("Checksum mismatch");
				}
			} catch (IOException e) {
				Log.e("ConfigDataManager", "Cannot download " + address, e);
				temp.delete();
				// One failed file drops the whole entry from the result; its destination file, if
				// there is one, is left untouched.
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces the entry's files with their downloaded temp files.
	 */
	protected void moveTempFilesToDestinationFiles(Map<String, String> entry) {
		for (AdditionalDataDownloadConfiguration conf : additionalDownloadConfigurations) {
			String address = entry.get(conf.keyWithAddress);
			if (address == null) {
				continue;
			}
			File temp = conf.getDownloadTempFile(address);
			// Only a fresh temp file, one that passed downloadAdditionalData, replaces the
			// destination; a reused file has no temp.
			if (temp.exists()) {
				File destination = conf.getDownloadDestinationFile(address);
				// Deleted first because renameTo may fail when the target already exists,
				// depending on the file system.
				destination.delete();
				temp.renameTo(destination);
			}
		}
	}

	/**
	 * Keeps the entries whose files could be downloaded, with their file paths, as the listener
	 * filters them.
	 */
	protected List<Map<String, String>> onEntriesDownloaded(ConfigDownloadTask task, List<Map<String, String>> entries, ConfigDataListener listener) {
		List<Map<String, String>> downloaded = new ArrayList<Map<String, String>>();
		// All downloads run before any move, so no kept file is replaced until every entry has
		// been tried.
		for (Map<String, String> entry : entries) {
			if (downloadAdditionalData(task, entry)) {
				downloaded.add(entry);
			}
		}
		for (Map<String, String> entry : downloaded) {
			moveTempFilesToDestinationFiles(entry);
			for (AdditionalDataDownloadConfiguration conf : additionalDownloadConfigurations) {
				String address = entry.get(conf.keyWithAddress);
				if (address != null) {
					// Stores the absolute path under keyWithAddress plus _filepath; a field named
					// image, for example, gets image_filepath.
					entry.put(conf.getDownloadFilePersistanceLabel(), conf.getDownloadDestinationFile(address).getAbsolutePath());
				}
			}
		}
		// The listener's list, which may differ from downloaded, is what gets saved and returned.
		List<Map<String, String>> result = listener != null ? listener.onConfigEntriesObtained(this, downloaded) : downloaded;
		saveInSharedPreferences(result, true);
		return result;
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps entries in place of the earlier ones; downloaded marks them as just downloaded (the
	 * last download time).
	 */
	protected void saveInSharedPreferences(List<Map<String, String>> entries, boolean downloaded) {
		JSONArray array = new JSONArray();
		for (Map<String, String> entry : entries) {
			array.put(new JSONObject(entry));
		}
		// The whole array replaces the earlier one, so rows missing from this list are gone.
		SharedPreferences.Editor editor = getPreferences().edit().putString(ENTRIES_KEY, array.toString());
		if (downloaded) {
			editor.putLong(LAST_DOWNLOAD_TIME_KEY, System.currentTimeMillis());
		}
		// commit writes synchronously, so the rows are stored by the time the method returns.
		editor.commit();
	}

	/**
	 * The kept entries; empty before the first download.
	 */
	public List<Map<String, String>> fromSharedPreferences() {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try {
			JSONArray array = new JSONArray(getPreferences().getString(ENTRIES_KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				result.add(toEntry(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// On malformed JSON, the rows parsed before the error are still returned.
			Log.e("ConfigDataManager", "Kept config is malformed", e);
		}
		return result;
	}

	static Map<String, String> toEntry(JSONObject row) throws JSONException {
		Map<String, String> entry = new HashMap<String, String>();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// getString coerces values that aren't strings, e.g. 5 becomes "5" and true becomes
			// "true".
			entry.put(key, row.getString(key));
		}
		return entry;
	}

	public long getLastDownloadTime() {
		return getPreferences().getLong(LAST_DOWNLOAD_TIME_KEY, 0L);
	}

	public void setLastDownloadTime(long time) {
		// Lets callers overwrite the stamp; for example, 0 restores the value getLastDownloadTime
		// gives before any download.
		getPreferences().edit().putLong(LAST_DOWNLOAD_TIME_KEY, time).commit();
	}

	/**
	 * Whether the last downloaded config asked for no notification about new content.
	 */
	public boolean isDisableNotification() {
		return getPreferences().getBoolean(DISABLE_NOTIFICATION_KEY, false);
	}

	void setDisableNotification(boolean disableNotification) {
		// Package-private; written by ConfigDownloadTask after every list has been parsed.
		getPreferences().edit().putBoolean(DISABLE_NOTIFICATION_KEY, disableNotification).commit();
	}

	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}

	public void setDownloadInProgress(boolean downloadInProgress) {
		this.downloadInProgress = downloadInProgress;
	}
}
