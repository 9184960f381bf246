/*
 * Runs an "install an app to unlock a reward" offer. The constructor reads the offer's package and
 * display name from remote config. installApp marks the install as requested and opens the store
 * page. checkInstallation grants the reward once: it writes a per-rewardId flag to shared
 * preferences and notifies the listener. It runs when a package-added broadcast arrives between
 * onStart and onStop, and may also be called directly, for example on resume. The requested flag
 * lives only in memory, so activities carry it across recreation with saveState and restoreState.
 */
package com.mobile.bizo.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * "Install an app to unlock a reward". The offer is the remote config value under rewardId, a JSON
 * object with the app's "package" and "name". After installApp has sent the user to the store,
 * the reward is granted once the app really is installed, and only once.
 */
public class InstallRewardManager {
	protected static final String TAG = "InstallRewardManager";
	protected static final String PREFERENCES_NAME = "installReward";
	protected static final String REWARDED_KEY_PREFIX = "rewarded_";

	public interface RewardListener {
		void onReward(Exception e);
	}

	/** The state an activity keeps across recreation. */
	public static class Save implements Serializable {
		/**
		 * Without this flag, an install finished while the activity was recreated would never be
		 * rewarded.
		 */
		protected final boolean installRequested;

		protected Save(boolean installRequested) {
			this.installRequested = installRequested;
		}
	}

	protected final Context context;
	protected final String rewardId;
	protected final RewardListener listener;
	protected String packageName;
	protected String appName;
	protected boolean installRequested;
	protected BroadcastReceiver packageReceiver;

	public InstallRewardManager(Context context, String rewardId, RewardListener listener) {
		this.context = context;
		this.rewardId = rewardId;
		this.listener = listener;
		// A missing or empty value leaves packageName null, which turns the offer off:
		// isRewardAvailable is false and installApp returns at once.
		String config = FirebaseHelper.getFCMString(context, rewardId, null);
		if (!TextUtils.isEmpty(config)) {
			try {
				JSONObject json = new JSONObject(config);
				// With no "package" key, packageName is null. A JSON parse error, caught below,
				// leaves both fields null.
				packageName = json.optString("package", null);
				// The name falls back to the package name when "name" is missing.
				appName = json.optString("name", packageName);
			} catch (JSONException e) {
				Log.w(TAG, "bad config for " + rewardId, e);
			}
		}
	}

	public String getAppName() {
		return appName;
	}

	/** True while the offer is configured, not yet rewarded and its app not installed. */
	public boolean isRewardAvailable() {
		// An app already installed before any request never offers a reward.
		return !TextUtils.isEmpty(packageName) && !isRewarded() && !isAppInstalled();
	}

	public boolean canShowReward() {
		return isRewardAvailable();
	}

	/** Opens the app's store page; the reward follows when the app is found installed. */
	public void installApp() {
		if (TextUtils.isEmpty(packageName)) return;
		// Set before the store lookup, so the flag stays true even when no store can open the
		// page.
		installRequested = true;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// NEW_TASK is needed because the kept context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			if (intent.resolveActivity(context.getPackageManager()) == null) return;
		}
		context.startActivity(intent);
	}

	/** Grants the reward if the user was sent to install the app and it is installed now. */
	public void checkInstallation() {
		// A reward needs all three: a request made through installApp (or restored), no earlier
		// reward for this rewardId, and the package present now.
		if (!installRequested || isRewarded() || !isAppInstalled()) return;
		// The key is "rewarded_" followed by rewardId, so each offer is remembered on its own, and
		// isRewarded blocks a second grant.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(REWARDED_KEY_PREFIX + rewardId, true).apply();
		// Cleared so that a later broadcast or check finds nothing pending.
		installRequested = false;
		// The listener is always called with null here; no failure path reaches it in this code.
		if (listener != null) listener.onReward(null);
	}

	/** While started, an installed package is checked at once. */
	public void onStart() {
		// Repeated onStart calls register only one receiver.
		if (packageReceiver != null) return;
		packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any package install triggers a check; checkInstallation itself tests for this
				// offer's package.
				checkInstallation();
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// PACKAGE_ADDED broadcasts carry package: URIs, so without this data scheme the filter
		// would match none of them.
		filter.addDataScheme("package");
		context.registerReceiver(packageReceiver, filter);
	}

	public void onStop() {
		if (packageReceiver == null) return;
		context.unregisterReceiver(packageReceiver);
		// Cleared so that onStart can register again and a second onStop or onDestroy does
		// nothing.
		packageReceiver = null;
	}

	public void onDestroy() {
		onStop();
	}

	public Save saveState() {
		return new Save(installRequested);
	}

	public void restoreState(Save save) {
		// A null save, for example on a first start, keeps the current value.
		if (save != null) installRequested = save.installRequested;
	}

	protected boolean isRewarded() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(REWARDED_KEY_PREFIX + rewardId, false);
	}

	protected boolean isAppInstalled() {
		try {
			// Flags 0 only ask whether the package exists; NameNotFoundException means it is not
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
