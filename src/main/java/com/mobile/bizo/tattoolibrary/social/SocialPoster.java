/*
 * A publish runs as a chain of callbacks. publishPhoto makes sure a local author exists,
 * chooseCategory shows the categories the database holds, and queueUpload writes the upload row,
 * starts the sync and reports to the listener. Only the category dialog is kept in a field, so
 * release can close it.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.util.List;

/**
 * Publishes a photo to the users' content: with the local author (picked as a Google account the
 * first time) and a category the user chooses, the photo is queued in the Upload table and the
 * sync that sends it is started.
 */
public class SocialPoster {

	public interface PublishListener {
		/**
		 * The photo is queued for upload.
		 */
		void onPhotoPublished(SocialPoster poster);

		void onPublishResult(SocialPoster poster, boolean success);
	}

	protected MainActivity activity;
	protected AlertDialog categoryDialog;

	public SocialPoster(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * The name a photo is uploaded under, and looked up by, in the Upload and Photos tables.
	 */
	public static String getUriKey(Uri uri) {
		// The key depends only on the Uri's text, so publishing the same Uri twice gives the same
		// name.
		return HashHelper.calculateMD5(uri.toString());
	}

	/**
	 * accepted: the photo was made with the app; any other is blocked on the server until a review.
	 * Cancelling the account or category choice ends the publish without a result.
	 */
	public void publishPhoto(final Uri uri, final boolean accepted, final PublishListener listener) {
		final UsersContentDb db = getApp().getUsersContentDb();
		// The author is stored after the first account pick, so later publishes skip the picker.
		if (db.getLocalAuthor() != null) {
			chooseCategory(uri, accepted, listener);
		} else {
			activity.pickGoogleAccount(new MainActivity.AccountPickerCallback() {
				@Override
				public void onFailure() {
					// A failed or refused account pick ends the publish with a false result.
					listener.onPublishResult(SocialPoster.this, false);
				}

				@Override
				public void onSuccess(String email) {
					// The author is stored before the category step, because queueUpload reads it
					// from the database.
					db.setLocalAuthor(email);
					chooseCategory(uri, accepted, listener);
				}
			});
		}
	}

	protected void chooseCategory(final Uri uri, final boolean accepted, final PublishListener listener) {
		final List<Category> categories = getApp().getUsersContentDb().getCategories();
		// Without the server's categories (never synced) nothing can be uploaded.
		if (categories.isEmpty()) {
			listener.onPublishResult(this, false);
			return;
		}
		// The names follow the list's order, so the index the dialog returns also selects the
		// matching Category and its id.
		String[] names = new String[categories.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = categories.get(i).getName();
		}
		categoryDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.photo_publish)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						queueUpload(uri, accepted, categories.get(which).getId(), listener);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The row is written as not yet uploaded; the sync started afterwards is what sends it.
	 */
	protected void queueUpload(Uri uri, boolean accepted, int categoryId, PublishListener listener) {
		try {
			UsersContentDb db = getApp().getUsersContentDb();
			db.addUpload(new PendingUpload(db.getLocalAuthor(), getUriKey(uri), categoryId, uri.toString(), accepted, false));
		} catch (Throwable e) {
			Log.e("SocialPoster", "Queueing the upload has failed", e);
			listener.onPublishResult(this, false);
			return;
		}
		// Called only after the row exists, so the sync finds it. The listener hears
		// onPhotoPublished before onPublishResult(true).
		activity.startUsersContentSync();
		listener.onPhotoPublished(this);
		listener.onPublishResult(this, true);
	}

	protected TattooLibraryApp getApp() {
		return (TattooLibraryApp) activity.getApplication();
	}

	public void release() {
		// Closes the category dialog if one is still open; calling release again does nothing.
		if (categoryDialog != null) {
			categoryDialog.dismiss();
			categoryDialog = null;
		}
	}
}
