/*
 * Builds image-sharing ACTION_SEND intents. getShareOptions finds the user's default e-mail and
 * messaging apps through main-selector intents, pins a send intent to each app's package, and
 * keeps it only when that app can take it. getOtherShareOption gives an unpinned intent for a
 * chooser. ShareOption pairs an intent with a platform icon.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Share targets for an image: the user's default e-mail and messaging apps, when they take a
 * shared image, and "other" for any app that does.
 */
public class ShareHelper {

	public static class ShareOption {
		public final Intent intent;
		public final int resIconId;

		public ShareOption(Intent intent, int resIconId) {
			this.intent = intent;
			this.resIconId = resIconId;
		}
	}

	private static final String[] TARGET_CATEGORIES = {Intent.CATEGORY_APP_EMAIL, Intent.CATEGORY_APP_MESSAGING};
	/**
	 * Parallel to TARGET_CATEGORIES: the icon at index i goes with the category at index i, so
	 * both arrays must keep the same order and length.
	 */
	private static final int[] TARGET_ICONS = {android.R.drawable.sym_action_email, android.R.drawable.sym_action_chat};

	/**
	 * The specific targets, in order: e-mail, messaging. Each intent sends the image (streamUri,
	 * may be null to be put in later as EXTRA_STREAM) with subject and text to that app.
	 */
	public static List<ShareOption> getShareOptions(Context context, Uri streamUri, String subject, String text) {
		PackageManager pm = context.getPackageManager();
		List<ShareOption> result = new ArrayList<ShareOption>();
		for (int i = 0; i < TARGET_CATEGORIES.length; i++) {
			Intent app = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, TARGET_CATEGORIES[i]);
			// A null result means no app handles the category, and the category is skipped.
			ResolveInfo appInfo = pm.resolveActivity(app, 0);
			if (appInfo == null || appInfo.activityInfo == null) {
				continue;
			}
			Intent intent = createSendIntent(streamUri, subject, text);
			intent.setPackage(appInfo.activityInfo.packageName);
			// A default mail or chat app may not accept image sends, so the pinned intent is
			// offered only when that package has a matching activity.
			if (canResolveActivity(context, intent)) {
				result.add(new ShareOption(intent, TARGET_ICONS[i]));
			}
		}
		return result;
	}

	public static ShareOption getOtherShareOption(Context context, Uri streamUri, String subject, String text) {
		return new ShareOption(createSendIntent(streamUri, subject, text), android.R.drawable.ic_menu_share);
	}

	public static boolean canResolveActivity(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	private static Intent createSendIntent(Uri streamUri, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (streamUri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, streamUri);
		}
		// Lets the receiving app read a content streamUri; without this flag the target could not
		// open a FileProvider uri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
