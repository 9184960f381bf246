/*
 * Reads a JSON config from remote config on each start call and answers, per place in the app,
 * which networks to use and in what order. isDisabled and getNetworks both read the object start
 * left. Before start they see no config, so the feature reads as disabled and no networks are
 * listed. createBlockDialog stands apart and only ends the activity.
 */
package com.mobile.bizo.block;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote block config: the remote config value under configId, a JSON object that lists, per
 * place in the app, the networks to show there in order, e.g. {"effect": ["admob", "block"]}.
 * "disabled": true, or no config at all, turns it off.
 */
public class BlockManager {
	protected static final String TAG = "BlockManager";

	protected final Activity activity;
	protected final String configId;
	protected JSONObject config;

	public BlockManager(Activity activity, String configId) {
		this.activity = activity;
		this.configId = configId;
	}

	/** Reads the config, then runs onReady (may be null). */
	public void start(Runnable onReady) {
		String value = FirebaseHelper.getFCMString(activity, configId, null);
		// Cleared first so that an empty or unparseable value leaves the manager disabled rather
		// than keeping a config parsed earlier.
		config = null;
		if (!TextUtils.isEmpty(value)) {
			try {
				config = new JSONObject(value);
			} catch (JSONException e) {
				Log.w(TAG, "bad block config " + configId, e);
			}
		}
		// Runs whether or not parsing succeeded; callers learn the outcome from isDisabled
		// afterwards.
		if (onReady != null) onReady.run();
	}

	public boolean isDisabled() {
		return config == null || config.optBoolean("disabled", false);
	}

	/** The networks listed for where, or null when none are. */
	public List<String> getNetworks(String where) {
		// A key that is absent or holds a non-array gives null, while an empty array gives an
		// empty list, so callers can tell "not listed" from "listed with no networks".
		JSONArray array = config != null ? config.optJSONArray(where) : null;
		if (array == null) return null;
		List<String> networks = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) networks.add(array.optString(i));
		return networks;
	}

	/** Tells the user this copy of the app is blocked and offers its store page. */
	public static AlertDialog createBlockDialog(final Activity activity) {
		// Not cancelable, so the button is the only way out. The button finishes the activity
		// whether or not any app could open the store page built from the package name.
		return new AlertDialog.Builder(activity).setMessage(R.string.block_message).setCancelable(false)
			.setPositiveButton(R.string.block_open_store, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
					if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent);
					activity.finish();
				}
			}).create();
	}
}
