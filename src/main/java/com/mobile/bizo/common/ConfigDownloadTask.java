/*
 * run parses the lists in order into one row list. It then stores the notification switch and
 * hands the rows to the manager's onEntriesDownloaded, which calls back downloadFile for each
 * file. Each list's text goes through a temp file in the cache directory that is always deleted.
 */
package com.mobile.bizo.common;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One download of a ConfigDataManager's lists: fetches and parses every list, then hands the rows
 * to the manager, which downloads their files through this task.
 */
public class ConfigDownloadTask {

	protected final ConfigDataManager manager;
	protected final ConfigDataManager.ConfigDataListener listener;

	public ConfigDownloadTask(ConfigDataManager manager, ConfigDataManager.ConfigDataListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	public List<Map<String, String>> run() throws IOException, JSONException {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		boolean disableNotification = false;
		// Any list that fails to download or parse throws out of run, so nothing is saved and the
		// earlier rows stay.
		for (String url : manager.configListsAddresses.urls) {
			JSONObject list = new JSONObject(downloadText(url));
			// The switch is set when any one list asks for it.
			disableNotification |= list.optBoolean(ConfigDataManager.DISABLE_NOTIFICATION_KEY, false);
			// getJSONArray throws when a list has no entries array, which fails the whole run.
			JSONArray rows = list.getJSONArray(ConfigDataManager.ENTRIES_KEY);
			for (int i = 0; i < rows.length(); i++) {
				entries.add(ConfigDataManager.toEntry(rows.getJSONObject(i)));
			}
		}
		manager.setDisableNotification(disableNotification);
		return manager.onEntriesDownloaded(this, entries, listener);
	}

	public File downloadFile(String address, File destination) throws IOException {
		return NetHelper.download(manager.context, Uri.parse(address), destination);
	}

	protected String downloadText(String address) throws IOException {
		File file = File.createTempFile("config", ".json", manager.context.getCacheDir());
		try {
			downloadFile(address, file);
			InputStream input = new FileInputStream(file);
			try {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					text.write(buffer, 0, count);
				}
				// Read as UTF-8, whatever the device's default charset is.
				return text.toString("UTF-8");
			} finally {
				input.close();
			}
		} finally {
			// Deleted even when the download or the read fails.
			file.delete();
		}
	}
}
