/*
 * Small network helpers: a download passed to FileDownloader, a connectivity check, and opening a
 * web page in another app.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.mobile.bizo.tattoolibrary.FileDownloader;

import java.io.File;
import java.io.IOException;

public class NetHelper {

	/**
	 * Downloads uri to dest (a file, or a directory to hold the uri's last path segment) and
	 * returns the written file.
	 */
	public static File download(Context context, Uri uri, File dest) throws IOException {
		return FileDownloader.download(context, uri, dest);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and the lack of an active network both count as offline.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Opens url in a browser; nothing happens when no app can show it.
	 */
	public static void showPage(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// An activity started from a non-activity context needs a new task; an activity
			// context starts it in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			// Uri.parse does not validate the url, so a url that no app can show surfaces here as
			// ActivityNotFoundException, which is only logged.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("NetHelper", "No activity to show " + url, e);
		}
	}
}
