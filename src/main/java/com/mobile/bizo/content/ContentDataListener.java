/*
 * Callback for a ContentHelper's config downloads. The helper calls processData from inside the
 * manager's download, then one of the other two methods when the download ends, when a listener is
 * set.
 */
package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

/**
 * Told about a ContentHelper's config downloads, in the downloading worker; Parcelable, so it
 * travels in the helper's parcel.
 */
public interface ContentDataListener extends Parcelable {

	/**
	 * The downloaded rows, before they are kept; returns the rows to keep.
	 */
	List<Map<String, String>> processData(Context context, ConfigDataManager configManager, List<Map<String, String>> rawData);

	/**
	 * Called when the manager's download returned rows; onDownloadFailed is called when it
	 * returned null.
	 */
	void onDataDownloaded(Context context, ConfigDataManager configManager, List<Map<String, String>> loadedData);

	void onDownloadFailed(Context context, ConfigDataManager configManager);
}
