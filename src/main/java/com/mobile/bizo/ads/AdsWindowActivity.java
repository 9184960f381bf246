/*
 * Only the static download is given here. downloadAdsAsync waits delayMillis on the main looper,
 * then runs download on a new thread. download streams the contents at address into a temporary
 * file and then renames it over the stored list. Failures are logged, not rethrown.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The window of the maker's own cross-promotion ads. The app calls only the download of their list.
 */
public class AdsWindowActivity extends Activity {

	protected static final String ADS_FILE_NAME = "ads_window_list";

	/**
	 * Downloads the ads list from address into the app's files, in the background after delayMillis.
	 * Without an address there is nothing to download.
	 */
	public static void downloadAdsAsync(Context context, final String address, long delayMillis) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		// The target path is fixed from the context now, before the delay starts.
		final File target = new File(context.getFilesDir(), ADS_FILE_NAME);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							download(address, target);
						} catch (IOException e) {
							Log.e("AdsWindowActivity", "ads list download failed", e);
						}
					}
				}).start();
			}
		}, delayMillis);
	}

	protected static void download(String address, File target) throws IOException {
		// Writing to a .tmp sibling first means that a download which fails part-way never
		// replaces the current list.
		File temp = new File(target.getPath() + ".tmp");
		URLConnection connection = new URL(address).openConnection();
		// Both the connect and the read timeout are 5000 milliseconds, so a stalled server makes
		// the download fail with an IOException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temp)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
		}
		// If the rename fails, the temporary file is removed and an IOException goes to the
		// caller, which logs it.
		if (!temp.renameTo(target)) {
			temp.delete();
			throw new IOException("can't move " + temp + " to " + target);
		}
	}
}
