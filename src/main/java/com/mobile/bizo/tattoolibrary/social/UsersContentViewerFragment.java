/*
 * Shows one photo at a time from a list of user-shared photo ids passed in the fragment arguments,
 * and lets the user step through them with wrap-around, like, report or delete them, or send them
 * to the tattoo editor. Each photo is loaded through a TaskManager whose callback either hands the
 * bitmap to the EffectView or discards it after a cancel. Load results go to the host activity,
 * which must implement ActionCallback; they are held in pendingAction while state is saved and run
 * in onResume. Author details are fetched on a single-thread executor and applied on the UI
 * thread. Likes, reports and deletions are recorded in the local UsersContentDb.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.tattoolibrary.AdBaseFragment;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.EffectView;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.Loadable;
import com.mobile.bizo.tattoolibrary.LoadCallback;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.ReusableLoadImageTask;
import com.mobile.bizo.tattoolibrary.CachedEntry;
import com.mobile.bizo.tattoolibrary.TaskManager;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto.ReportIssue;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Viewer for one user-shared photo; every photo switch goes through showPhoto, which refreshes the
 * photo, owner, author and button state together.
 */
public class UsersContentViewerFragment extends AdBaseFragment {
	/**
	 * Read by every navigation method and written back by showPhoto, so the arguments bundle
	 * always holds the last shown, already wrapped index.
	 */
	public static final String KEY_PHOTO_INDEX = "photoIndex";
	public static final String KEY_HIDE_LIKE = "hideLike";
	public static final String KEY_HIDE_NAVIGATION = "hideNavigation";
	public static final String KEY_HIDE_AUTHOR = "hideAuthor";
	/**
	 * Must hold at least one id, because showPhoto reduces the index modulo the array length.
	 */
	public static final String KEY_PHOTOS_IDS = "photosIds";

	/**
	 * Weight given to the options container in updateDeleteVisibility: 85 without the delete
	 * option, 170 with it.
	 */
	protected static final int weightScale = 85;

	protected TaskManager imageLoader;

	protected int photoId;
	/**
	 * Owner hash of the current photo from the database; null when that lookup throws.
	 */
	protected String ownerHash;
	/**
	 * Non-null only while the displayed bitmap is the activity's shared bitmap. Several
	 * setBaseBitmap calls pass currentBitmap == null as their second flag, so this field decides
	 * that flag.
	 */
	protected Bitmap currentBitmap;
	/**
	 * Set by the loader's cancel runnable and cleared by showPhoto before each new request; while
	 * set, loaded bitmaps are dropped.
	 */
	protected boolean loadCancelled;

	protected ViewGroup rootView;
	protected EffectView effectView;
	protected ViewGroup deleteLayout;
	protected ViewGroup tattooLayout;
	protected TextFitTextView deleteText;
	protected TextFitTextView tattooText;
	protected TextFitTextView likeText;
	protected TextFitTextView prevImageText;
	protected TextFitTextView nextImageText;
	protected View deleteButton;
	protected View tattooButton;
	protected View likeButton;
	protected View prevButton;
	protected View nextButton;
	protected View likeLayout;
	protected View prevLayout;
	protected View nextLayout;
	protected View deleteSeparator;
	protected View tattooSeparator;
	protected View optionsButton;
	protected PopupWindow optionsPopup;
	protected LinearLayout optionsContainer;
	protected ViewGroup deleteOption;
	protected TextFitTextView reportText;

	protected ViewGroup authorContainer;
	protected ImageView authorPhoto;
	protected TextView authorName;
	protected ProgressBar authorLoading;
	/**
	 * Created in onCreateView and shut down and set to null in onDestroyView; fetchAuthor submits
	 * nothing while it is null.
	 */
	protected ExecutorService executor;
	/**
	 * Most recently submitted author fetch; it is cancelled with interruption when a newer fetch
	 * starts.
	 */
	protected Future<?> authorTask;

	/**
	 * Written on the executor thread by fetchAuthor and read on the UI thread by loadAuthor and
	 * authorMatchesOwner.
	 */
	protected UsersContentAuthor author;
	protected ActionCallback actionListener;
	/**
	 * Holds at most one deferred onImageLoaded delivery; a newer one replaces an older one until
	 * onResume runs it.
	 */
	protected Runnable pendingAction;
	protected AlertDialog reportDialog;
	protected AlertDialog deleteDialog;

	/**
	 * Must be implemented by the host activity; onAttach enforces this with a cast.
	 */
	public interface ActionCallback {
		void onTattooRequested(UsersContentViewerFragment viewer, Uri uri);
		void onImageLoaded(UsersContentViewerFragment viewer, Uri uri, boolean cancelled);
		void onAuthorSelected(UsersContentViewerFragment viewer, UsersContentAuthor author);
	}

	public interface ReportCallback {
		void onIssueSelected(ReportIssue issue);
	}

	/**
	 * Builds a single-choice list of every ReportIssue value and returns the dialog, which is
	 * already showing. The dialog stays open until an issue is picked or it is cancelled.
	 */
	public static AlertDialog showReportDialog(final Context context, final ReportCallback callback) {
		final ListView view = new ListView(context);
		view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ArrayAdapter<ReportIssue> listAdapter = new ArrayAdapter<UsersContentPhoto.ReportIssue>(context, android.R.layout.simple_list_item_single_choice, ReportIssue.values()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = (TextView) super.getView(position, convertView, parent);

				ReportIssue issue = getItem(position);
				item.setTextColor(context.getResources().getColor(R.color.users_content_viewer_report_issue_text_color));
				item.setTextSize(18);
				item.setText(issue.nameResId);

				ViewGroup.LayoutParams params = item.getLayoutParams();
				if (params != null) {
					// Rows are 2.75 times an 18dp height, about 49.5dp; at density 2 that is 36px
					// * 2.75 = 99px.
					float height = Util.pxFromDp(context, 18);
					params.height = (int) (height * 2.75f);
					item.setLayoutParams(params);
				}
				return item;
			}
		};
		view.setAdapter(listAdapter);

		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setView(view)
		.setTitle(R.string.users_content_viewer_report_title)
		.setMessage(R.string.users_content_viewer_report_message)
		.setPositiveButton(android.R.string.yes, null)
		.setNegativeButton(android.R.string.cancel, null)
		.show();

		// The listener is replaced after show() because getButton returns null before that. A
		// listener attached here also stops the button from dismissing the dialog on its own, so
		// an empty selection only shows a hint.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportIssue issue = null;
				int selected = view.getCheckedItemPosition();

				if (selected != ListView.INVALID_POSITION) {
					issue = (ReportIssue) view.getItemAtPosition(selected);
				}

				if (issue != null) {
					callback.onIssueSelected(issue);
					Toast.makeText(context, R.string.users_content_viewer_report_confirmation, Toast.LENGTH_LONG).show();
					dialog.dismiss();
				} else {
					Toast.makeText(context, R.string.users_content_viewer_report_select_issue, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The list is given 55% of the screen height, for example 1056px on a 1920px-tall display.
		LayoutParams params = view.getLayoutParams();
		params.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.55f);
		view.setLayoutParams(params);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement ActionCallback fails here with a descriptive
			// ClassCastException instead of failing later at the first callback.
			actionListener = (ActionCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement UsersContentViewerFragment.ActionCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.users_content_viewer, container, false);

		rootView  = (ViewGroup) root.findViewById(R.id.usersContentViewer_root);
		effectView = (EffectView) root.findViewById(R.id.usersContentViewer_image);
		deleteLayout = (ViewGroup) root.findViewById(R.id.usersContentViewer_deleteLayout);
		deleteButton = root.findViewById(R.id.usersContentViewer_delete);
		tattooLayout = (ViewGroup) root.findViewById(R.id.usersContentViewer_tattooLayout);
		tattooButton = root.findViewById(R.id.usersContentViewer_tattoo);
		likeButton = root.findViewById(R.id.usersContentViewer_like);
		prevButton = root.findViewById(R.id.usersContentViewer_prevImage);
		nextButton = root.findViewById(R.id.usersContentViewer_nextImage);
		deleteSeparator = root.findViewById(R.id.usersContentViewer_deleteSeparator);
		tattooSeparator = root.findViewById(R.id.usersContentViewer_tattooSeparator);
		likeLayout = root.findViewById(R.id.usersContentViewer_likeLayout);
		prevLayout = root.findViewById(R.id.usersContentViewer_prevLayout);
		nextLayout = root.findViewById(R.id.usersContentViewer_nextLayout);

		bindTextViews(root);

		// Disable like button if needed
		likeLayout.setVisibility(isLikeHidden() ? View.GONE : View.VISIBLE);

		// Disable tattoo layout if not available
		tattooLayout.setVisibility(getTattooApp().isTattooAvailable() ? View.VISIBLE : View.GONE);
		// GONE when the like button is hidden or tattooing is unavailable; otherwise INVISIBLE, so
		// it takes up space but is not drawn.
		tattooSeparator.setVisibility(isLikeHidden() || !getTattooApp().isTattooAvailable() ? View.GONE : View.INVISIBLE);

		// Disable navigation buttons if needed
		prevLayout.setVisibility(isNavigationHidden() ? View.GONE : View.VISIBLE);
		nextLayout.setVisibility(isNavigationHidden() ? View.GONE : View.VISIBLE);

		authorContainer = (ViewGroup) root.findViewById(R.id.usersContentViewer_authorContainer);
		authorPhoto = (ImageView) root.findViewById(R.id.usersContentViewer_authorPhoto);
		authorName = (TextView) root.findViewById(R.id.usersContentViewer_authorName);
		authorLoading = (ProgressBar) root.findViewById(R.id.usersContentViewer_authorLoading);

		// Created before showCurrentPhoto, because showPhoto may call fetchAuthor, which does
		// nothing without an executor.
		executor = Executors.newSingleThreadExecutor();
		authorContainer.setVisibility(isAuthorHidden() ? View.INVISIBLE : View.VISIBLE);

		imageLoader = new TaskManager(getActivity(), new LoadCallback() {
			@Override
			public void onLoaded(Loadable task, CachedEntry result, Object data) {
				Bitmap bitmap = null;
				if (result != null && result.getData() != null) {
					bitmap = ((LoadImageTask.LoadResult) result.getData()).bitmap;
				}

				// The shared bitmap is looked up only while the fragment is attached; when it is
				// detached, shared stays null.
				Bitmap shared = null;
				if (getActivity() != null) {
					shared = getMainActivity().getOtherBitmap();
				}
				// After a cancel the result is dropped. The bitmap is recycled only if it is not
				// the activity's shared bitmap, which the activity still uses.
				if (loadCancelled) {
					if (bitmap != null && bitmap != shared) {
						bitmap.recycle();
					}
				} else {
					// Only failures are reported to the host from here; a successful load goes
					// straight to the EffectView without calling deliverImage.
					if (result == null || !result.isSuccessful()) {
						deliverImage(false);
					} else {
						effectView.setBaseBitmap(bitmap, currentBitmap == null, true);
						// currentBitmap stays set only if the loader returned the reused shared
						// bitmap itself; any other bitmap clears it.
						currentBitmap = (bitmap == shared) ? shared : null;
					}
				}
			}

			@Override
			public void onProgress(String message, Integer progress) {
			}
		}, new Runnable() {

			@Override
			public void run() {
				// Results that arrive until the next photo is requested are discarded in onLoaded.
				loadCancelled = true;
				deliverImage(true);
			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});

		tattooButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A shared bitmap is detached from the view before the host takes over the photo.
				if (currentBitmap != null) {
					effectView.setBaseBitmap(null, false, false);
				}
				actionListener.onTattooRequested(UsersContentViewerFragment.this, photoUri());
			}
		});

		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLikeClicked();
			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousPhoto();
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextPhoto();
			}
		});

		optionsButton = root.findViewById(R.id.usersContentViewer_options);
		setupOptionsPopup();
		optionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup fills the screen from the top-left corner; tapping its root dismisses
				// it (see setupOptionsPopup).
				optionsPopup.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 0, 0);
			}
		});

		// Creates the cache directory before showPhoto points the load task's cache file into it.
		photosDir().mkdirs();

		Picasso picasso = getMainActivity().getPicassoCache();
		// Does nothing on first creation, because author is still null; when the view is rebuilt
		// with an author kept, it fills in the author row again.
		loadAuthor(picasso);

		// Must run after setupOptionsPopup, because showPhoto calls updateDeleteVisibility, which
		// uses deleteOption and optionsContainer.
		showCurrentPhoto();

		return root;
	}

	/**
	 * Container that markAdShown passes to loadBannerWithFallback.
	 */
	protected ViewGroup findOptionsLayout(View view) {
		return (ViewGroup) view.findViewById(R.id.linearLayout1);
	}

	/**
	 * Requires rootView to be set, since it is the parent used for inflation. Sets deleteOption
	 * and optionsContainer, which updateDeleteVisibility needs.
	 */
	protected void setupOptionsPopup() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View content = inflater.inflate(R.layout.users_content_viewer_options_popup, rootView, false);

		// A tap anywhere on the popup's root, outside its options, closes it.
		content.findViewById(R.id.usersContentViewer_optionsPopupRoot).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionsPopup.dismiss();
			}
		});

		optionsContainer = (LinearLayout) content.findViewById(R.id.usersContentViewer_optionsPopupContainer);

		optionsPopup = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);

		TextFitHelper textFitHelper = new TextFitHelper();

		View optionReport = content.findViewById(R.id.usersContentViewer_optionsPopupReport);
		ImageView reportIcon = (ImageView) optionReport.findViewById(R.id.usersContentViewer_optionIcon);
		reportIcon.setImageResource(R.drawable.users_content_viewer_report_selector);

		reportText = (TextFitTextView) optionReport.findViewById(R.id.usersContentViewer_optionText);
		reportText.setMaxLines(1);
		textFitHelper.addView(reportText);
		reportText.setText(R.string.users_content_viewer_report);

		optionReport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reportPhoto();
				optionsPopup.dismiss();
			}
		});

		deleteOption = (ViewGroup) content.findViewById(R.id.usersContentViewer_optionsPopupDelete);
		ImageView deleteIcon = (ImageView) deleteOption.findViewById(R.id.usersContentViewer_optionIcon);
		deleteIcon.setImageResource(R.drawable.users_content_viewer_delete_selector);

		// This local variable shadows the deleteText field; the field still refers to the bottom
		// bar label.
		TextFitTextView deleteText = (TextFitTextView) deleteOption.findViewById(R.id.usersContentViewer_optionText);
		deleteText.setMaxLines(1);
		textFitHelper.addView(deleteText);
		deleteText.setText(R.string.users_content_viewer_delete);
		setTextStyle(deleteText);

		deleteOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
				optionsPopup.dismiss();
			}
		});
	}

	/**
	 * Records a PendingDeletion built from the photo id and the local author token, then marks
	 * that deletion's id as deleted. Any failure is only logged.
	 */
	protected void deletePhoto() {
		try {
			UsersContentDb db = getTattooApp().getUsersContentDb();
			String token = db.getLocalAuthor();
			PendingDeletion deletion = new PendingDeletion(photoId, token);

			db.addRemovedEntry(deletion);
			db.setDeleted(deletion.getId(), true);
		} catch (Throwable e) {
			Log.e("UsersContentViewer", "delete has failed", e);
		}
	}

	/**
	 * For example, id 42 maps to usersPhotos/42.jpg.
	 */
	protected File photoFile(int id) {
		return new File(photosDir(), String.valueOf(id) + ".jpg");
	}

	/**
	 * Prefers the locally cached copy written by the load task and otherwise falls back to the
	 * remote URL from UsersContentDownloadingService.
	 */
	protected Uri photoUri() {
		File file = photoFile(photoId);

		if (file.exists()) {
			return Uri.fromFile(file);
		}

		return Uri.parse(UsersContentDownloadingService.photoUrl(getTattooApp(), photoId));
	}

	/**
	 * Subdirectory of the app's private files directory; it requires the fragment to be attached.
	 */
	protected File photosDir() {
		return new File(getActivity().getFilesDir(), "usersPhotos");
	}

	protected void bindTextViews(View root) {
		deleteText = (TextFitTextView) root.findViewById(R.id.usersContentViewer_delete_text);
		tattooText = (TextFitTextView) root.findViewById(R.id.usersContentViewer_tattoo_text);
		likeText = (TextFitTextView) root.findViewById(R.id.usersContentViewer_like_text);
		prevImageText = (TextFitTextView) root.findViewById(R.id.usersContentViewer_prevImage_text);
		nextImageText = (TextFitTextView) root.findViewById(R.id.usersContentViewer_nextImage_text);

		TextFitHelper fitHelper = new TextFitHelper();
		// All five bottom bar labels are registered with one TextFitHelper.
		fitHelper.addViews(deleteText, tattooText, likeText, prevImageText, nextImageText);
	}

	/**
	 * False when no author has been loaded yet; the comparison with ownerHash is case-sensitive,
	 * unlike the one in isDeletable.
	 */
	protected boolean authorMatchesOwner() {
		return author != null && author.getAuthorHash().equals(ownerHash);
	}

	/**
	 * A photo already marked deleted or removed is never deletable. Otherwise the owner hash is
	 * compared, ignoring case, with the SHA-256 of the local author token. A null token gives a
	 * null hash, so the result is false; a null ownerHash throws inside the try, which also yields
	 * false.
	 */
	protected boolean isDeletable() {
		try {
			UsersContentDb db = getTattooApp().getUsersContentDb();
			if (db.isDeleted(photoId) || db.isRemoved(photoId)) {
				return false;
			}

			String userToken = db.getLocalAuthor();
			String hash = null;

			if (userToken != null) {
				hash = HashHelper.calculateSHA256(userToken);
			}
			return ownerHash.equalsIgnoreCase(hash);
		} catch (Throwable e) {
			Log.e("UsersContentViewer", "isDeletable has failed", e);
			return false;
		}
	}

	protected boolean isAuthorHidden() {
		return getBooleanArg(KEY_HIDE_AUTHOR);
	}

	protected boolean isLikeHidden() {
		return getBooleanArg(KEY_HIDE_LIKE);
	}

	protected boolean isNavigationHidden() {
		return getBooleanArg(KEY_HIDE_NAVIGATION);
	}

	/**
	 * False when there are no arguments or the key is absent.
	 */
	protected boolean getBooleanArg(String key) {
		return getArguments() != null && getArguments().getBoolean(key);
	}

	protected boolean isLiked() {
		try {
			return getTattooApp().getUsersContentDb().isLiked(photoId);
		} catch (Throwable e) {
			Log.e("UsersContentViewer", "isLiked has failed", e);
			return false;
		}
	}

	protected boolean isReported() {
		try {
			return getTattooApp().getUsersContentDb().isReported(photoId);
		} catch (Throwable e) {
			Log.e("UsersContentViewer", "isReported has failed", e);
			return false;
		}
	}

	/**
	 * Likes only ever turn on here; the like is flagged as not yet sent so it can be picked up
	 * later. The buttons are refreshed even when the photo was already liked.
	 */
	protected void likePhoto() {
		try {
			UsersContentDb db = getTattooApp().getUsersContentDb();
			if (!isLiked()) {
				db.setLiked(photoId, true);
				db.setLikeSent(photoId, false);
			}
			refreshButtons();
		} catch (Throwable e) {
			Log.e("UsersContentViewer", "like has failed", e);
		}
	}

	public void showCurrentPhoto() {
		showPhoto(getArguments().getInt(KEY_PHOTO_INDEX));
	}

	/**
	 * May pass ids.length or -1 to showPhoto, which wraps it.
	 */
	protected void showNextPhoto() {
		showPhoto(getArguments().getInt(KEY_PHOTO_INDEX) + 1);
	}

	protected void showPreviousPhoto() {
		showPhoto(getArguments().getInt(KEY_PHOTO_INDEX) - 1);
	}

	/**
	 * Switches to the photo at the given index and starts its load. It also updates ownerHash, may
	 * start an author fetch, and refreshes the buttons and the delete option. It returns the
	 * submitted task.
	 */
	protected LoadImageTask showPhoto(int index) {
		// Wrap the index around the list of photos
		int[] ids = getArguments().getIntArray(KEY_PHOTOS_IDS);
		// Handles negative values as well: with 5 ids, -1 gives (-1 % 5 + 5) % 5 = 4 and 5 gives
		// (0 + 5) % 5 = 0.
		index = (index % ids.length + ids.length) % ids.length;

		photoId = ids[index];
		try {
			UsersContentDb db = getTattooApp().getUsersContentDb();
			ownerHash = db.getAuthorHash(photoId);
		} catch(Throwable e) {
			ownerHash = null;
		}

		// Stores the wrapped index so the next and previous buttons work from it.
		getArguments().putInt(KEY_PHOTO_INDEX, index);

		Log.i("UCViewer", "Loading social photo id=" + photoId);

		// Detach the current bitmap
		if (currentBitmap != null) {
			effectView.setBaseBitmap(null, false, false);
		}

		// Reuse the shared bitmap when there is one
		LoadImageTask request;
		// Assignment inside the condition. When the activity has a shared bitmap, it becomes
		// currentBitmap and is reused as the decode target, with transforms off; otherwise a plain
		// LoadImageTask is used.
		if ((currentBitmap = getMainActivity().getOtherBitmap()) != null) {
			request = new ReusableLoadImageTask(photoUri(), getActivity(), currentBitmap, MainActivity.getBackgroundBitmap());
			((ReusableLoadImageTask) request).setTransformEnabled(false);
		} else {
			request = new LoadImageTask(photoUri(), getActivity(), false);
		}

		// Writing to the cache file lets photoUri find the local file on later calls.
		request.setCacheFile(photoFile(photoId));
		// A new photo is shown again after an earlier load was cancelled.
		loadCancelled = false;
		imageLoader.submitTask(request, null);

		// Skips the fetch when the loaded author already owns this photo, so consecutive photos by
		// the same author reuse it.
		if (!isAuthorHidden() && !authorMatchesOwner()) {
			fetchAuthor(ownerHash);
		}

		refreshButtons();
		updateDeleteVisibility();

		return request;
	}

	/**
	 * Returns whether a showing popup was closed by this call.
	 */
	public boolean dismissOptionsPopup() {
		if (optionsPopup != null && optionsPopup.isShowing()) {
			optionsPopup.dismiss();
			return true;
		}

		return false;
	}

	/**
	 * Does nothing when the photo is not deletable. After confirmation it records the deletion,
	 * hides the delete option, shows a toast and goes back through the activity.
	 */
	protected void confirmDelete() {
		if (isDeletable()) {
			deleteDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.users_content_viewer_delete_title)
			.setMessage(R.string.users_content_viewer_delete_message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePhoto();
					updateDeleteVisibility();
					Toast.makeText(getActivity(), R.string.users_content_viewer_delete_confirmation, Toast.LENGTH_LONG).show();
					getMainActivity().onBackPressed();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		}
	}

	/**
	 * A like cannot be undone here; a second tap only shows an information toast.
	 */
	protected void onLikeClicked() {
		if (isLiked()) {
			Toast.makeText(getActivity(), R.string.users_content_viewer_like_info, Toast.LENGTH_LONG).show();
		} else {
			likePhoto();
		}
	}

	/**
	 * Reports the load outcome to the host. When the fragment's state is already saved, the call
	 * is parked in pendingAction for onResume; it is skipped if the fragment is detached when it
	 * runs.
	 */
	protected void deliverImage(final boolean cancelled)
	{
		Runnable action = new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					actionListener.onImageLoaded(UsersContentViewerFragment.this, photoUri(), cancelled);
				}
			}
		};

		if (isStateSaved()) {
			pendingAction = action;
		} else {
			action.run();
		}
	}

	/**
	 * An already reported photo only shows a toast; otherwise the issue picker opens and a chosen
	 * issue goes to sendReport.
	 */
	protected void reportPhoto() {
		if (isReported()) {
			Toast.makeText(getActivity(), R.string.users_content_viewer_report_info, Toast.LENGTH_LONG).show();
		} else {
			reportDialog = showReportDialog(getActivity(), new ReportCallback() {
				@Override
				public void onIssueSelected(ReportIssue issue) {
					sendReport(issue);
				}
			});
		}
	}

	protected void sendReport(ReportIssue issue) {
		try {
			// The issue id is stored before the reported flag is set, and the label is refreshed
			// only if both writes succeed.
			getTattooApp().getUsersContentDb().setReportIssue(photoId, issue.issueId);
			getTattooApp().getUsersContentDb().setReported(photoId, true);
			refreshButtons();
		} catch (Throwable e) {
			Log.e("UsersContentViewer", "report has failed", e);
		}
	}

	/**
	 * Does nothing while author is null. An earlier Picasso request on the image view is cancelled
	 * first so it cannot overwrite the new photo, and the default drawable covers both the
	 * placeholder and error states.
	 */
	protected void loadAuthor(Picasso picasso)
	{
		if (author != null) {
			authorName.setText(author.getName());

			int defaultPhotoResId = R.drawable.users_content_ranking_default_photo;

			picasso.cancelRequest(authorPhoto);
			picasso.load(author.getPhotoUri()).error(defaultPhotoResId).placeholder(defaultPhotoResId).fit().centerCrop().into(authorPhoto);

			authorContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					actionListener.onAuthorSelected(UsersContentViewerFragment.this, author);
				}
			});

			authorLoading.setVisibility(View.INVISIBLE);
			authorContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the author row and shows the spinner, then fetches on the executor. The finally block
	 * always ends the loading state, which shows the author only if it matches the current photo's
	 * owner.
	 */
	protected void fetchAuthor(final String authorHash)
	{
		setAuthorLoading(true);

		if (executor != null) {
			if (authorTask != null) {
				authorTask.cancel(true);
			}

			authorTask = executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						author = UsersContentDownloadingService.fetchAuthor(getTattooApp(), authorHash);
					} catch (Exception e) {
						// On failure, author keeps its previous value, so the row is hidden unless
						// that value still matches the owner.
						Log.e("UsersContentViewer", "getAuthor failed", e);
					} finally {
						setAuthorLoading(false);
					}
				}
			});
		}
	}

	/**
	 * Posts to the UI thread because it is called from the executor thread, and returns quietly
	 * once the fragment is detached. Each call first clears the author row; when loading ends it
	 * either refills the row or hides it.
	 */
	protected void setAuthorLoading(final boolean loading)
	{
		final MainActivity activity = getMainActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				authorName.setText("");
				authorPhoto.setImageBitmap(null);
				authorContainer.setOnClickListener(null);

				authorLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);

				if (loading) {
					authorContainer.setVisibility(View.VISIBLE);
				}

				if (ownerHash != null && authorMatchesOwner()) {
					Picasso picasso = activity.getPicassoCache();
					loadAuthor(picasso);
				} else if (!loading) {
					authorContainer.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	protected void refreshButtons()
	{
		// Each label is guarded by a null check, so this can run before or after the views are
		// bound.
		if (reportText != null) {
			int issueResId = isReported() ? R.string.users_content_viewer_reported : R.string.users_content_viewer_report;
			reportText.setText(issueResId);
			setTextStyle(reportText);
		}

		if (likeText != null) {
			int likeResId = isLiked() ? R.string.users_content_viewer_liked : R.string.users_content_viewer_like;
			likeText.setText(likeResId);
			setTextStyle(likeText);
		}

		if (deleteText != null) {
			deleteText.setText(R.string.users_content_viewer_delete);
			setTextStyle(deleteText);
		}

		setTextStyles(tattooText, prevImageText, nextImageText);
	}

	protected void updateDeleteVisibility() {
		boolean canDelete = isDeletable();
		deleteOption.setVisibility(canDelete ? View.VISIBLE : View.GONE);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) optionsContainer.getLayoutParams();
		// For example, a deletable photo gives weight 85 * 2 = 170; otherwise it is 85.
		params.weight = weightScale * (canDelete ? 2 : 1);
		optionsContainer.setLayoutParams(params);
	}

	@Override
	protected void markAdShown() {
		View root = getView();
		if (root != null) {
			// The banner is placed inside the options layout and only while the view exists; the
			// base class is marked in either case.
			loadBannerWithFallback(getTattooApp().getBannerAdId(), getTattooApp().getFallbackAdId(), findOptionsLayout(root), false);
		}

		super.markAdShown();
	}

	@Override
	public void onDestroyView() {
		if (executor != null) {
			// shutdownNow interrupts any running author fetch, and setting the field to null stops
			// later fetches from submitting.
			executor.shutdownNow();
			executor = null;
		}

		if (optionsPopup != null) {
			optionsPopup.dismiss();
		}

		if (effectView != null) {
			// Detaches the bitmap from the view, using the same shared-bitmap flag as the other
			// detach calls.
			effectView.setBaseBitmap(null, currentBitmap == null, false);
		}

		if (imageLoader != null) {
			imageLoader.hideDialog();
		}

		// Either dialog may never have been created, so dismissing it is wrapped so that the null
		// case and any dismiss error are ignored.
		try {
			reportDialog.dismiss();
		} catch (Throwable ignored) { }

		try {
			deleteDialog.dismiss();
		} catch (Throwable ignored) { }

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs the delivery deferred by deliverImage once, then clears it so it does not run
		// again.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
}
