/*
 * Shows a fullscreen dialog after a photo is saved, with a thumbnail and its save path, up to
 * three share targets, a publish-to-gallery strip, and either a three-choice feedback panel or an
 * ad. The host activity must implement OnShareCallback, which receives the menu and feedback
 * actions, and it is also cast to MainActivity for publishing, ratings and image loading. setPhoto
 * stores the photo uri and size, and updateLayout sizes the thumbnail from them once the views
 * exist. onCreateView restores those values from saved state before it lays out. The feedback
 * panel and the ad share one slot, and feedback takes it whenever shouldShowFeedback allows.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.rating.InAppRatingManager;
import com.mobile.bizo.tattoolibrary.social.SocialPoster;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareDialogFragment extends AdCompatFragment {
	/**
	 * Fraction of screen width that caps the thumbnail width, used both in updateLayout and in
	 * getThumbnailSize.
	 */
	protected static final float THUMB_WIDTH_RATIO = 0.375f;
	protected static final float THUMB_HEIGHT_RATIO = 0.16f;
	/**
	 * Layout weight added to the pre-options container's base weight while its publish row is
	 * visible.
	 */
	protected static final float PRE_OPTIONS_WEIGHT_BOOST = 60.0f;
	
	protected static final String SAVED_PHOTO_URI_KEY = "savedPhotoUri";
	protected static final String PHOTO_WIDTH_KEY = "photoWidth";
	protected static final String PHOTO_HEIGHT_KEY = "photoHeight";
	
	/**
	 * Rating chosen in the feedback panel; its name() is part of the analytics event names.
	 */
	protected static enum FeedbackType {
		GOOD, NEUTRAL, BAD;
	}
	
	public static interface OnShareCallback {
		public void onShareMenuClicked(ShareDialogFragment shareDialog);
		public void onOtherFeedbackAction(ShareDialogFragment shareDialog);
		public void onGoodFeedbackAction(ShareDialogFragment shareDialog);
	}

	protected ViewGroup backContainer;
	protected ViewGroup adContainer;
	protected View menuButton;
	
	protected ImageView thumbImage;
	protected View pathSeparator;
	protected TextFitTextView savePathText;
	
	protected ViewGroup shareOptionsContainer;
	protected ViewGroup upperOptionsContainer;
	protected ImageView upperOptionFirst;
	protected ImageView upperOptionSecond;
	protected ImageView upperOptionThird;
	/**
	 * Fixed-size list of the three share slots, always in first, second, third order.
	 */
	protected List<ImageView> upperOptions;
	
	protected LinearLayout preOptionsContainer;
	protected ViewGroup preOptionsRoot;
	/**
	 * Weight of the pre-options container read from the inflated layout, kept so the boost is
	 * recomputed from it each time rather than added onto an already boosted weight.
	 */
	protected float preOptionsBaseWeight;
	
	protected AdView adView;
	
	protected ViewGroup feedbackContainer;
	protected TextView feedbackText;
	protected View feedbackTextSeparator;
	protected ViewGroup goodFeedbackView;
	protected ViewGroup neutralFeedbackView;
	protected ViewGroup badFeedbackView;
	protected TextFitTextView goodFeedbackText;
	protected TextFitTextView neutralFeedbackText;
	protected TextFitTextView badFeedbackText;
	protected TextView feedbackActionText;
	protected Button feedbackActionButton;

	protected OnShareCallback callback;
	
	protected Dialog dialog;
	
	protected Uri photoUri;
	/**
	 * Only their ratio matters; updateLayout uses them to fit the thumbnail's aspect ratio.
	 */
	protected int photoWidth, photoHeight;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Any host that does not implement the interface fails at attach time rather than on
			// the first click.
			callback = (OnShareCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnShareCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full-screen black theme with no title bar, so the dialog covers the whole screen.
		setStyle(AdCompatFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return dialog;
	}
	
	/**
	 * Picks which slots show a given number of share options: one uses the middle slot, two use
	 * the outer slots, three use all of them in order. More than three returns an empty list, so
	 * every slot is hidden.
	 */
	private List<ImageView> createUpperOptionViews(int optionsNumber) {
		List<ImageView> result = new ArrayList<ImageView>();
		if(optionsNumber > upperOptions.size()) {
			return result;
		}
		
		if(optionsNumber == 1) { // one option on center
			result.add(upperOptionSecond);
		} else if(optionsNumber == 2) { // two option on side
			result.add(upperOptionFirst);
			result.add(upperOptionThird);
		} else { // all share options on top
			for(int i=0;i<optionsNumber;++i) {
				result.add(upperOptions.get(i));
			}
		}
		
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_dialog, container, false);

		backContainer = (ViewGroup) view.findViewById(R.id.share_back_container);
		adContainer = (ViewGroup) view.findViewById(R.id.share_ad_container);
		menuButton = view.findViewById(R.id.share_menu);
		
		thumbImage = (ImageView) view.findViewById(R.id.share_thumb);
		pathSeparator = view.findViewById(R.id.share_path_separator);
		savePathText = (TextFitTextView) view.findViewById(R.id.share_save_path);
		
		shareOptionsContainer = (ViewGroup) view.findViewById(R.id.share_options_container);
		upperOptionsContainer = (ViewGroup) view.findViewById(R.id.share_upper_options_container);
		upperOptionFirst = (ImageView) view.findViewById(R.id.share_upper_option_first);
		upperOptionSecond = (ImageView) view.findViewById(R.id.share_upper_option_second);
		upperOptionThird = (ImageView) view.findViewById(R.id.share_upper_option_third);
		upperOptions = Arrays.asList(upperOptionFirst, upperOptionSecond, upperOptionThird);
		
		backContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the background area closes the dialog; allowing state loss avoids an
				// exception if state was already saved.
				dismissAllowingStateLoss();
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before the callback runs, so the host handles the menu
				// with the dialog already closing.
				dismissAllowingStateLoss();
				callback.onShareMenuClicked(ShareDialogFragment.this);
			}
		});
		
		// Restored before updateLayout, which does nothing while photoUri is null; 256 is used
		// when a size key is missing.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable(SAVED_PHOTO_URI_KEY);
			photoWidth = savedInstanceState.getInt(PHOTO_WIDTH_KEY, 256);
			photoHeight = savedInstanceState.getInt(PHOTO_HEIGHT_KEY, 256);
		}
		
		updateLayout();
		setupShareOptions();
		
		// feedback have higher priority that ad
		if(!setupFeedbackViews(view)) {
			setupAd(view);
		}
		
		// Counted only on first creation, so recreating the view after rotation does not count the
		// same share twice. setupFeedbackViews has already read the count before it is increased.
		if (savedInstanceState == null) {
			UsageManager.increaseShareCount(getTattooApp());
		}
		
		// Runs last because it reads the publish flags and the upload state of the photo restored
		// above.
		setupPreOptions(view);
		
		return view;
	}

	/**
	 * A medium rectangle unit id takes precedence and is loaded as a medium rectangle.
	 * Otherwise the share ad unit id goes to loadAd. With neither set, no ad is requested.
	 */
	protected void setupAd(View rootView) {
		TattooLibraryApp app = getTattooApp();
		String rectangleId = app.getShareRectangleId(); 
		String adId = app.getShareAdId();
		if (!TextUtils.isEmpty(rectangleId)) {
			loadAdView(rectangleId, AdSize.MEDIUM_RECTANGLE);
		} else if(!TextUtils.isEmpty(adId)) {
			loadAd(adId);
		}
	}
	
	/**
	 * Returns true only when the feedback panel exists in the layout and is shown, which tells
	 * onCreateView to skip the ad.
	 */
	protected boolean setupFeedbackViews(View rootView) {
		feedbackContainer = (ViewGroup) rootView.findViewById(R.id.share_feedback_content);
		// A layout without the feedback panel falls back to the ad.
		if (feedbackContainer == null) {
			return false;
		}
		
		boolean show = shouldShowFeedback(getTattooApp());
		
		// Hidden as GONE so the panel takes no space when the ad is shown instead.
		feedbackContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		if (!show) {
			return false;
		}
		
		feedbackText = (TextView) rootView.findViewById(R.id.share_feedback_text);
		feedbackTextSeparator = rootView.findViewById(R.id.share_feedback_text_separator);
		
		badFeedbackView = (ViewGroup) rootView.findViewById(R.id.share_feedback_bad);
		neutralFeedbackView = (ViewGroup) rootView.findViewById(R.id.share_feedback_neutral);
		goodFeedbackView = (ViewGroup) rootView.findViewById(R.id.share_feedback_good);
		
		badFeedbackText = (TextFitTextView) rootView.findViewById(R.id.share_feedback_bad_text);
		neutralFeedbackText = (TextFitTextView) rootView.findViewById(R.id.share_feedback_neutral_text);
		goodFeedbackText = (TextFitTextView) rootView.findViewById(R.id.share_feedback_good_text);
		
		feedbackActionText = (TextView) rootView.findViewById(R.id.share_feedback_action_text);
		feedbackActionButton = (Button) rootView.findViewById(R.id.share_feedback_action);
		
		// Sync text sizes
		new TextFitHelper().syncTextSizes(badFeedbackText, neutralFeedbackText, goodFeedbackText);
		
		// Listeners
		goodFeedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFeedbackSelected(FeedbackType.GOOD);
			}
		});
		
		neutralFeedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFeedbackSelected(FeedbackType.NEUTRAL);
			}
		});
		
		badFeedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFeedbackSelected(FeedbackType.BAD);
			}
		});
		
		return true;
	}
	
	/**
	 * With publishing on, the row publishes the current photo to the gallery and its weight tracks
	 * the upload state; otherwise the container is made INVISIBLE, keeping its space in the
	 * layout.
	 */
	protected void setupPreOptions(View view) {
		preOptionsContainer = (LinearLayout) view.findViewById(R.id.share_preoptions_container);
		
		if(isPublishEnabled()) {
			LinearLayout.LayoutParams preOptionsLp = (LinearLayout.LayoutParams) preOptionsContainer.getLayoutParams();
			// Must be read before updatePreOptionsWeight changes the weight.
			preOptionsBaseWeight = preOptionsLp.weight;
			
			preOptionsRoot = (ViewGroup) view.findViewById(R.id.share_preoptions_root);
			preOptionsRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While an upload for this uri is running, a tap only shows a toast and does
					// not start a second publish.
					if(isPhotoUploading()) {
						Toast.makeText(getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
					} else if(photoUri != null) {
						FragmentActivity activity = ShareDialogFragment.this.getActivity();
						// The fragment can be detached between the tap and this point, so a null
						// activity skips publishing.
						if(activity != null) {
							((MainActivity)activity).getUsersContentHelperInstance().publishPhoto(photoUri, true, new SocialPoster.PublishListener() {
								@Override
								public void onPhotoPublished(SocialPoster socialPoster) {
									// The dialog may have been closed while the photo was published.
									if(getActivity() == null) {
										return;
									}
									// Recomputes the row's visibility and weight now that the
									// upload state has changed.
									updatePreOptionsWeight();
									
									Toast.makeText(getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
								}
								
								@Override
								public void onPublishResult(SocialPoster socialPoster, boolean success) {
									// The error toast is shown only for a failed publish and only
									// while the fragment is still attached.
									if(!success && getActivity() != null) {
										Toast.makeText(getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}
				}
			});
			
			updatePreOptionsWeight();
		} else {
			preOptionsContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Delegates to ResultPhotoFragment.isUploading for the current uri; it needs an attached
	 * activity.
	 */
	protected boolean isPhotoUploading() {
		return ResultPhotoFragment.isUploading((TattooLibraryApp)getActivity().getApplication(), photoUri);
	}

	/**
	 * Both the general publish flag and the gallery flag must be on.
	 */
	protected boolean isPublishEnabled() {
		TattooLibraryApp app = (TattooLibraryApp) getActivity().getApplication();
		return app.isPublishEnabled() && app.isPublishToGalleryEnabled();
	}
	
	public static boolean shouldShowFeedback(TattooLibraryApp app) {
		// Shown only with share feedback on, no feedback action taken yet, and an even share
		// count. Since the count is increased afterwards, counts 0, 2, 4… show it, which is every
		// other share.
		return app.isShareFeedbackEnabled() && !UsageManager.isFeedbackActionTaken(app) && (UsageManager.getShareCount(app) % 2) == 0;
	}
	
	/**
	 * For a 1080×1920 display this gives 405×307 pixels (1080 × 0.375 and 1920 × 0.16, each
	 * truncated).
	 */
	public static Point getThumbnailSize(Context context) {
		int width = (int) (context.getResources().getDisplayMetrics().widthPixels * THUMB_WIDTH_RATIO);
		int height = (int) (context.getResources().getDisplayMetrics().heightPixels * THUMB_HEIGHT_RATIO);
		return new Point(width, height);
	}
	
	/**
	 * Logs an event such as "feedback_GOOD", then picks a variant by the remote flag
	 * "rate_share_filtering_enabled", which defaults to false.
	 */
	protected void onFeedbackSelected(FeedbackType type) {
		getTattooApp().sendEvent("feedback_" + type.name());
		// The flag is read at each tap, so a changed remote value applies to the next choice.
		boolean enableAdvancedFeedback = FirebaseHelper.getFCMBoolean(getActivity(), "rate_share_filtering_enabled", Boolean.FALSE);
		if(enableAdvancedFeedback) {
			showFeedbackActionWithPublish(type);
		} else {
			showFeedbackAction(type);
		}
	}
	
	/**
	 * In this variant only GOOD leads to onGoodFeedbackAction and the in-app rating. NEUTRAL and
	 * BAD get their own texts and a button that calls onOtherFeedbackAction.
	 */
	protected void showFeedbackActionWithPublish(final FeedbackType type) {
		View.OnClickListener publishListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.onOtherFeedbackAction(ShareDialogFragment.this);
				UsageManager.setFeedbackActionTaken(getActivity(), true);

				getTattooApp().sendEvent("feedback_action_" + type.name());
			}
		};
		
		// Every action button sets the feedback-action-taken flag, which keeps shouldShowFeedback
		// from showing the panel again.
		if (type == FeedbackType.GOOD) {
			feedbackActionText.setText(R.string.share_feedback_good_action_info);
			feedbackActionButton.setText(R.string.share_feedback_good_action);
			
			final View.OnClickListener goodClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callback.onGoodFeedbackAction(ShareDialogFragment.this);
					UsageManager.setFeedbackActionTaken(getActivity(), true);
	
					getTattooApp().sendEvent("feedback_action_" + type.name());
				}
			};
			feedbackActionButton.setOnClickListener(goodClickListener);
		
			// The rating flow starts at once on GOOD, before the button is pressed, and only if
			// the manager is prepared.
			InAppRatingManager irm = getMainActivity() != null ? getMainActivity().ratingManager : null;
			if (irm != null && irm.isPrepared()) {
				irm.launchRating(getMainActivity());
			}
		} else if (type == FeedbackType.BAD) {
			feedbackActionText.setText(R.string.share_feedback_bad_action_info);
			feedbackActionButton.setText(R.string.share_feedback_bad_action);
			feedbackActionButton.setOnClickListener(publishListener);
		} else {
			feedbackActionText.setText(R.string.share_feedback_neutral_action_info);
			feedbackActionButton.setText(R.string.share_feedback_neutral_action);
			feedbackActionButton.setOnClickListener(publishListener);
		}
		
		// The prompt and its separator are hidden so the action text and button replace them.
		feedbackText.setVisibility(View.GONE);
		feedbackTextSeparator.setVisibility(View.GONE);
		
		// Exactly one of the three choices is marked selected, so tapping another choice moves the
		// highlight.
		goodFeedbackView.setSelected(type == FeedbackType.GOOD);
		neutralFeedbackView.setSelected(type == FeedbackType.NEUTRAL);
		badFeedbackView.setSelected(type == FeedbackType.BAD);
	}
	
	/**
	 * Default variant: only the info text depends on the choice. The button always shows the
	 * good-action label and calls onGoodFeedbackAction, and the rating flow may start for any
	 * choice.
	 */
	protected void showFeedbackAction(final FeedbackType type) {
		if (type == FeedbackType.GOOD) {
			feedbackActionText.setText(R.string.share_feedback_good_action_info);
		} else if (type == FeedbackType.BAD) {
			feedbackActionText.setText(R.string.share_feedback_bad_action_info);
		} else {
			feedbackActionText.setText(R.string.share_feedback_neutral_action_info);
		}

		feedbackActionButton.setText(R.string.share_feedback_good_action);
		feedbackActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.onGoodFeedbackAction(ShareDialogFragment.this);
				UsageManager.setFeedbackActionTaken(getActivity(), true);

				getTattooApp().sendEvent("feedback_action_" + type.name());
			}
		});

		feedbackText.setVisibility(View.GONE);
		feedbackTextSeparator.setVisibility(View.GONE);

		goodFeedbackView.setSelected(type == FeedbackType.GOOD);
		neutralFeedbackView.setSelected(type == FeedbackType.NEUTRAL);
		badFeedbackView.setSelected(type == FeedbackType.BAD);
		
		// Runs for every choice, including BAD, whenever the rating manager is prepared.
		InAppRatingManager irm = getMainActivity() != null ? getMainActivity().ratingManager : null;
		if (irm != null && irm.isPrepared()) {
			irm.launchRating(getMainActivity());
		}
	}
	
	@Override
	public void onDestroy() {
		// Each lifecycle hook forwards to the ad only when one was created, because the feedback
		// panel, the pro version or an empty ad id leave adView null.
		if (adView != null) {
			adView.destroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// Unset photo to prevent system from leaking bitmap
		if (thumbImage != null) {
			thumbImage.setImageBitmap(null);
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreateView can rebuild the thumbnail and path after the fragment is
		// recreated.
		outState.putParcelable(SAVED_PHOTO_URI_KEY, photoUri);
		outState.putInt(PHOTO_WIDTH_KEY, photoWidth);
		outState.putInt(PHOTO_HEIGHT_KEY, photoHeight);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Can be called before the view exists; updateLayout then returns early, and onCreateView lays
	 * the views out later from these fields.
	 */
	public void setPhoto(Uri photoUri, int photoWidth, int photoHeight) {
		this.photoUri = photoUri;
		this.photoWidth = photoWidth;
		this.photoHeight = photoHeight;
		updateLayout();
	}
	
	/**
	 * Visible when no upload is running, with weight = base + 60; while uploading the row is
	 * INVISIBLE and the weight falls back to the base. For example, a base of 40 gives 100 or 40.
	 */
	protected void updatePreOptionsWeight() {
		if(isPublishEnabled()) {
			boolean visibility = !isPhotoUploading();
			preOptionsRoot.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
	
			LinearLayout.LayoutParams preOptionsLp = (LinearLayout.LayoutParams) preOptionsContainer.getLayoutParams();
			preOptionsLp.weight = preOptionsBaseWeight + (visibility ?  PRE_OPTIONS_WEIGHT_BOOST : 0);
			preOptionsContainer.setLayoutParams(preOptionsLp); 
		}
	}
	
	/**
	 * Shows the file system path when FileHelper can resolve one, otherwise the raw uri string,
	 * after the save label.
	 */
	protected synchronized void updateSavePathText() {
		if (savePathText == null || photoUri == null) {
			return;
		}
		
		String path = FileHelper.getPathFromUri(getActivity(), photoUri);
		if(TextUtils.isEmpty(path)) {
			path = photoUri.toString();
		}
		
		savePathText.setText(getString(R.string.share_dialog_save_label) + " " + path);
	}
	
	/**
	 * Returns early until the views exist and a photo is set; both onCreateView and setPhoto call
	 * it, so whichever comes second does the work.
	 */
	protected synchronized void updateLayout() {
		if (thumbImage == null || pathSeparator == null || savePathText == null || photoUri == null) {
			return;
		}

		// Compute actual width and height of photo
		LinearLayout container = (LinearLayout) thumbImage.getParent();
		// Assumes the thumbnail's parent and grandparent are both LinearLayouts; any other layout
		// causes a ClassCastException here.
		LinearLayout containerParent = (LinearLayout) container.getParent();
		float containerWeight = ((LinearLayout.LayoutParams) container.getLayoutParams()).weight;
		float containerParentWeight = containerParent.getWeightSum();
		float containerWweightSum = container.getWeightSum();
		// The container's share of its parent's weight sum caps the thumbnail height as that
		// fraction of screen height. For example, weight 16 of 100 on a 1920-pixel-high screen
		// gives maxHeight 307.
		float widthWeightRatio = containerWeight / containerParentWeight;
		int maxHeight = (int) (widthWeightRatio * getResources().getDisplayMetrics().heightPixels);
		// Do not expand above n% of width
		int maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * THUMB_WIDTH_RATIO);
		// Limit size according to photo aspect ratio
		int restrictedWidth = Math.min(maxWidth, (int) ((photoWidth * 1f * maxHeight) / photoHeight));
		
		// Change image width
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) thumbImage.getLayoutParams();
		// Turns the pixel width into a weight by treating the container as spanning the full
		// screen width. For example, on a 1080-wide screen the cap is 405, a 1000×2000 photo fits
		// to 1000 × 307 / 2000 = 153, and with a weight sum of 100 the weight is 153 × 100 / 1080
		// ≈ 14.2.
		lp.weight = (restrictedWidth * containerWweightSum) / getResources().getDisplayMetrics().widthPixels;
		thumbImage.setLayoutParams(lp);

		// Loads the thumbnail after the new weight is set, because fit() sizes the image to the
		// view's measured bounds.
		loadThumbnail();
		float separatorWidth = ((LinearLayout.LayoutParams) pathSeparator.getLayoutParams()).weight;
		LinearLayout.LayoutParams savePathLp = (LinearLayout.LayoutParams) savePathText.getLayoutParams();
		// The path text takes whatever weight the thumbnail and separator leave, so the row still
		// adds up to the container's weight sum.
		savePathLp.weight = containerWweightSum - lp.weight - separatorWidth;
		savePathText.setLayoutParams(savePathLp);

		updateSavePathText();

		// Tapping the thumbnail row opens the photo in a viewer app, if one can handle the intent.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(getShareUri(), "image/*");
				// Lets the viewer read a FileProvider uri that this app hands out.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (ShareHelper.canResolveActivity(getActivity(), intent)) {
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Goes through MainActivity's Picasso instance; this requires an attached MainActivity.
	 */
	protected void loadThumbnail() {
		// Load resized thumbnail
		getMainActivity().getPicasso().load(photoUri).fit().into(thumbImage);
	}
	
	/**
	 * Base-2 logarithm computed by change of base from natural logs.
	 */
	protected double log2(double a) {
		return Math.log(a) / Math.log(2);
	}
	
	/**
	 * Keeps at most the first two share options from ShareHelper and always appends the generic
	 * "other" option. For example, five options become three, filling every slot, and zero options
	 * become one, shown in the middle slot.
	 */
	private void setupShareOptions() {
		List<ShareHelper.ShareOption> shareOptions = ShareHelper.getShareOptions(
				getActivity(), null, getString(R.string.app_name), getString(R.string.share_text));
		
		while(shareOptions.size()>2) {
			shareOptions.remove(2);
		}
		
		shareOptions.add(ShareHelper.getOtherShareOption(
				getActivity(), null, getString(R.string.app_name), getString(R.string.share_text)));
		
		List<ImageView> targetViews = createUpperOptionViews(shareOptions.size());
		// The loop stops at the shorter of the two lists, so it never indexes past either list.
		int minShowIndex = Math.min(shareOptions.size(), targetViews.size()); 
		
		for (int i = 0 ; i < minShowIndex ; ++i) {
			setupShareOption(targetViews.get(i), shareOptions.get(i));
		}
		
		// Slots with no option are hidden as GONE.
		for(View o : upperOptions) {
			if(!targetViews.contains(o)) {
				o.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets the slot's icon and makes it visible. A tap adds the photo as EXTRA_STREAM to the
	 * option's own intent and starts it, or shows a toast when no app can handle it.
	 */
	private void setupShareOption(ImageView shareView, final ShareHelper.ShareOption option) {
		shareView.setImageResource(option.resIconId);
		shareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = option.intent;
				// The uri is resolved at tap time, so it reflects the file's current readability.
				intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
				if(ShareHelper.canResolveActivity(getActivity(), intent)) {
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
				}
			}
		});
		shareView.setVisibility(View.VISIBLE);
	}
	
	// Returns a share provider uri when the file is directly readable, otherwise the photo uri
	protected Uri getShareUri() {
		// An empty or unresolvable path skips the file check and returns the original photo uri.
		String photoPath = FileHelper.getPathFromUri(getActivity(), photoUri);
		if (!TextUtils.isEmpty(photoPath)) {
			FileInputStream fis = null;
			try {
				File photoFile = new File(photoPath);
				// The stream is opened only to prove the file can be read; it is closed in the
				// finally block on every path.
				fis = new FileInputStream(photoFile);
				
				// if we can access file directly then we need FileUri
				Uri fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".shareprovider", photoFile);
				return fileUri;
			} catch (Exception e) {
				// Any failure here, whether unreadable file, unknown authority or detached
				// fragment, falls through to returning photoUri.
				Log.w("ShareDialogFragment", "No direct access to uri: null");
			} finally {
				try {
					if(fis != null) {
						fis.close();
					}
				} catch (Exception e2) {
				}
			}
		}
		return photoUri;
	}
	
	/**
	 * Builds, attaches and loads an ad view unless the app is the pro version. Returns true only
	 * when loadAd did not throw; a thrown exception clears adView so the lifecycle hooks skip it.
	 */
	protected boolean loadAdView(String zoneId, AdSize size) {
		// In the pro version no ad view is created, adView stays null and false is returned.
		if (!AppConsts.isProVersion(getActivity())) {
			adView = new AdView(getActivity());
			adView.setAdSize(size);
			adView.setAdUnitId(zoneId);
			adContainer.addView(adView);
			
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					super.onAdFailedToLoad(error);
					Log.e("ShareDialogFragment", "failed to load admob ad: " + error.toString());
				}
			});
			
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			AdRequest adRequest = adRequestBuilder.build();
			
			try {
				// Load failures that arrive later are only logged by the listener and do not
				// change the return value.
				adView.loadAd(adRequest);
				return true;
			} catch (Exception e) {
				Log.e("ShareDialogFragment", "failed to add admob ad", e);
				adView = null;
			}
		}
		
		return false;
	}
	
	/**
	 * Loads an ad by unit id through loadFallbackAd.
	 */
	protected boolean loadAd(String zoneId) {
		return loadFallbackAd(zoneId);
	}
	
	/**
	 * Returns false and loads nothing, so a plain share ad id shows no ad unless a subclass
	 * overrides this.
	 */
	protected boolean loadFallbackAd(String zoneId) {
		return false;
	}
	
}
