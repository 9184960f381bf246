/*
 * downloadMoreAppsAsync writes the JSON list to one file in the app's files directory, and
 * onCreate reads that file once into a ListView. Entries for this app's own package are left out.
 * packages and the list rows share indexes, so the tapped position picks the package whose store
 * page opens. With no file or bad JSON the list shows the entries read before the failure.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the maker's other apps; a tap opens the app's store page. The list is a JSON array of
 * {"package", "name"} objects, downloaded by downloadMoreAppsAsync.
 */
public class MoreAppsActivity extends Activity {
	protected static final String TAG = "MoreAppsActivity";
	protected static final String APPS_FILE_NAME = "more_apps_list";

	/**
	 * Downloads the apps list from address into the app's files, in the background after
	 * delayMillis. Without an address the app's list address is taken; without either there is nothing to download.
	 */
	public static void downloadMoreAppsAsync(final Context context, String address, long delayMillis) {
		// With no address passed, the cast needs the application to be an AppLibraryApp.
		final String url = TextUtils.isEmpty(address) ? ((AppLibraryApp) context.getApplicationContext()).getMoreAppsUrl() : address;
		if (TextUtils.isEmpty(url)) return;
		// The delay runs on the main looper, and only the download itself runs on a new thread, so
		// network work stays off the main thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							NetHelper.download(context, Uri.parse(url), new File(context.getFilesDir(), APPS_FILE_NAME));
						} catch (IOException e) {
							Log.e(TAG, "apps list download failed", e);
						}
					}
				}).start();
			}
		}, delayMillis);
	}

	protected final List<String> packages = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> names = new ArrayList<String>();
		try (InputStream input = new FileInputStream(new File(getFilesDir(), APPS_FILE_NAME))) {
			// The buffer is sized from available(), and the loop reads until the buffer is full or
			// the stream ends.
			byte[] bytes = new byte[input.available()];
			for (int read = 0, count; read < bytes.length; read += count) {
				if ((count = input.read(bytes, read, bytes.length - read)) < 0) break;
			}
			JSONArray apps = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				// optString gives an empty string for a missing package, so such an entry passes
				// this check, then throws in getString and ends the parse.
				if (app.optString("package").equals(getPackageName())) continue;
				packages.add(app.getString("package"));
				// packages and names grow together, which keeps their indexes aligned for the
				// click handler.
				names.add(app.optString("name", app.getString("package")));
			}
		} catch (Exception e) {
			Log.w(TAG, "no apps list", e);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NetHelper.showPage(MoreAppsActivity.this, "https://play.google.com/store/apps/details?id=" + packages.get(position));
			}
		});
		setContentView(list);
	}
}
