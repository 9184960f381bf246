package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.block.BlockManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.ImagePicker;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.OnboardingDialog;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.rating.SendFeedbackDBTask;
import com.mobile.bizo.rewards.InstallRewardManager;
import com.mobile.bizo.tattoolibrary.social.SocialPoster;
import com.mobile.bizo.tattoolibrary.social.UsersContentAuthor;
import com.mobile.bizo.tattoolibrary.social.UsersContentFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentGalleryFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentHelper;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingProfileFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewerFragment;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Implements every fragment callback interface itself, so fragments talk to the activity directly
 * and each callback either swaps the fragment in R.id.fragmentLayout or submits a task whose
 * result comes back on a TaskCompleteCallback.
 */
public class MainActivity extends PicsActivity
		implements MenuFragment.MenuActionListener, MenuSourceDialogFragment.PhotoSourceListener, GalleryFragment.GalleryCallback, ResultPhotoFragment.OnResultPhotoActionSelectedCallback, EffectFragment.EffectActionListener,
				   ShareDialogFragment.OnShareCallback, SettingsFragment.SettingsListener, CreateTattooFragment.Callback, TattooChooserDialogFragment.ChooserActionListener, UsersContentGalleryFragment.GalleryActionListener,
				   UsersContentRankingFragment.RankingActionCallback, UsersContentRankingProfileFragment.ProfileActionCallback, UsersContentViewerFragment.ActionCallback {
	/**
	 * Boolean intent extra read in onCreate and onNewIntent; when true it sets the persistent
	 * autoload-pro flag and the extra is overwritten with false so a recreated activity does not
	 * act on it twice.
	 */
	public static final String AUTOLOAD_PRO_BUY_KEY = "autoloadProBuyIfNecessary";
	/**
	 * String intent extra, not boolean: it counts only when it equals TRUE_VALUE, and it is then
	 * replaced by a null string so it fires once.
	 */
	public static final String AUTOLOAD_NEW_USERS_CONTENT_KEY = "autoloadNewUsersContent";
	public static final String TRUE_VALUE = "1";
	public static final int PAGE_2 = 2;
	public static final int PAGE_4 = 4;
	public static final int PAGE_3 = 3;

	/**
	 * The first four BLOCK_ values name places in the UI passed to showBlockedAd; the later ones
	 * are network names that BlockManager may list for such a place and are compared ignoring
	 * case.
	 */
	public static final String BLOCK_MENU = "menu";
	public static final String BLOCK_EFFECT = "effect";
	public static final String BLOCK_RESULT = "result";
	public static final String BLOCK_GALLERY = "gallery";
	public static final String RESULT_KEY = "result";
	public static final String BLOCK_ADMOB = "admob";
	public static final String BLOCK_FB = "fb";
	public static final String BLOCK_APPLOVIN = "applovin";
	public static final String BLOCK_BLOCK = "block";
	public static final String BLOCK_EXIT = "exit";

	/**
	 * ONBOARDING_KEY doubles as the source name given to showProDialogForSource, where it marks
	 * the pro dialog as pending so its dismissal leads to showOnboardingRate.
	 */
	protected static final String ONBOARDING_KEY = "onboarding";
	protected static final String SIMPLE_METHOD_CHOSEN_KEY = "simpleMethodChosen";
	/**
	 * These keys name the entries written in onSaveInstanceState and read back in restoreState and
	 * onCreate.
	 */
	protected static final String PHOTO_URI_KEY = "photoUri";
	protected static final String PHOTO_TEMP_PATH_KEY = "photoTempPath";
	protected static final String BASE_BITMAP_INFO_KEY = "baseBitmapInfo";
	protected static final String TATTOOS_IDS_KEY = "tattoosIds";
	protected static final String TATTOO_PHOTO_SAVE_URI_KEY = "tattooPhotoSaveUri";
	protected static final String APP_INSTALL_REWARD_SAVE_KEY = "appInstallRewardSave";
	protected static final String SAVE_RESULT_SAVE_KEY = "saveResultSave";
	protected static final String SAVE_ERROR_SAVE_KEY = "saveErrorSave";
	/**
	 * Key for the file path handed to the DIALOG_WRONG_PHOTO dialog through its args bundle;
	 * onPrepareDialog reads it back when the user proceeds.
	 */
	protected static final String WRONG_PHOTO_PATH_KEY = "wrongPhotoPath";

	/**
	 * Set through BitmapCacheConfig.setCacheSize just before the tattoo chooser is created; 96 *
	 * 1024 evaluates to 98304.
	 */
	protected static final int CHOOSER_CACHE_SIZE = 96 * 1024;

	/**
	 * Passed to PicassoTools.init the first time getPicasso runs: a disk cap of 10 * 1024 * 1024 =
	 * 10485760 bytes and 0.08 of the memory for the shared Picasso instance.
	 */
	protected static final long PICASSO_MAX_DISK_BYTES = 10 * 1024 * 1024;
	protected static final float PICASSO_MEMORY_FRACTION = 0.08f;

	private static final int CODE_5 = 5;
	/**
	 * Ids for the managed dialogs built in onCreateDialog: DIALOG_EXIT is the ad-free exit
	 * confirmation, DIALOG_WRONG_PHOTO the warning for a suspiciously small camera file.
	 */
	private static final int DIALOG_EXIT = 6;
	private static final int CODE_7 = 7;
	private static final int CODE_8 = 8;
	private static final int CODE_9 = 9;
	private static final int CODE_10 = 10;
	private static final int CODE_11 = 11;
	private static final int CODE_12 = 12;
	private static final int CODE_13 = 13;
	private static final int CODE_14 = 14;
	private static final int DIALOG_WRONG_PHOTO = 20;

	/**
	 * Request codes sorted out in onActivityResult; REQUEST_IMAGE_PICKER results land in
	 * tattooPhotoUri and REQUEST_ACCOUNT_PICKER results go to accountCallback.
	 */
	protected static final int REQUEST_GALLERY = 100;
	protected static final int REQUEST_CAMERA = 101;
	protected static final int REQUEST_AD_SAVE = 102;
	protected static final int REQUEST_IMAGE_PICKER = 103;
	protected static final int REQUEST_ACCOUNT_PICKER = 892;

	/**
	 * Static so that the large preallocated buffers and pools are created once per process by
	 * initMemoryCaches and survive activity recreation; all of them stay null when
	 * ReusableLoadImageTask is not supported.
	 */
	protected static BitmapPool tattooThumbCache;
	protected static BitmapPool photoCache;
	protected static BitmapPool tattooCache;
	protected static Bitmap backgroundBitmap;
	protected static Bitmap effectBitmap;
	protected static Bitmap tempBitmap;
	protected static Bitmap previewBitmapA;
	protected static Bitmap previewBitmapB;
	/**
	 * Flips between 0 and 1 in showFirstAvailableAdForSave so a save ad is tried on every second
	 * save; being static, the parity carries across activity instances.
	 */
	protected static int adToggleCounter;
	protected static TattooItem currentTattoo;
	/**
	 * Result or error of the last save, stored under effectLock by createSaveCallback;
	 * showEffectFragment replays them when it sees either set, and cleanEffect and
	 * onSaveTaskCompleted clear both.
	 */
	protected static SaveImageTask.SaveResult lastSaveResult;
	protected static Throwable lastSaveError;
	/**
	 * The photo under edit; its bitmap, rotation, URI and matrix are read by save, rotate and
	 * restore, and cleanEffect drops both the bitmap and the reference.
	 */
	protected static BitmapInfo baseBitmapInfo;
	protected static BitmapProcessor bitmapProcessor;
	/**
	 * Guard the check-run-clear sequence in runPendingDismiss and runPendingResult so an action is
	 * not run and then lost or run twice.
	 */
	protected static final Object pendingDismissLock = new Object();
	protected static final Object pendingResultLock = new Object();
	/**
	 * Models of the tattoos applied to the current photo; SaveImageTask renders them,
	 * onSaveInstanceState stores their ids, and restoreState rebuilds the list from those ids.
	 */
	protected static LinkedList<EffectEditorModel> savedTattoos = new LinkedList<>();

	/**
	 * When true, createSaveCallback only records the result in the static fields and leaves
	 * delivery to the next showEffectFragment.
	 */
	protected boolean deferSaveResult;
	/**
	 * Photo waiting to be loaded; startPhotoLoading consumes it and sets it back to null so each
	 * URI starts one load.
	 */
	protected Uri photoUri;
	/**
	 * Path of the file the camera was told to write into; onActivityResult reads it to decide
	 * whether the camera delivered anything and deletes it when not.
	 */
	protected String photoTempPath;
	protected TaskManager taskRunner;
	protected AbstractEffectFragment effectFragment;
	protected BitmapLoader galleryImageLoader;
	/**
	 * Set by the OnRateListener installed in showRateDialog once a rating above the threshold is
	 * given.
	 */
	protected boolean rateRequested;
	/**
	 * True from the moment a camera or gallery activity is started until its result arrives in
	 * onActivityResult; exposed through isCameraLaunched.
	 */
	protected boolean cameraLaunched;
	/**
	 * Set before runPendingDismiss and runPendingResult; when running throws IllegalStateException
	 * the action stays here and onPostResume retries it.
	 */
	protected Runnable pendingDismissAction;
	protected Runnable pendingResultAction;
	/**
	 * True only while a menu interstitial reported as shown is on screen; startPhotoLoading
	 * refuses to start until the ad's onAdClosed clears it.
	 */
	protected boolean fullscreenAdShowing;
	protected BlockManager blockManager;
	/**
	 * tattooPhotoUri is a photo waiting for create-tattoo loading; startCreateTattooPhotoLoading
	 * moves it into tattooPhotoSaveUri, which is the one in progress or shown and the one saved in
	 * instance state.
	 */
	protected Uri tattooPhotoUri;
	protected Uri tattooPhotoSaveUri;
	protected DrawerLayout drawerLayout;
	protected EditorDrawer leftDrawerHelper;
	protected OptionsDrawer rightDrawerHelper;
	protected DrawerHandle rightDrawerHandle;
	/**
	 * The drawer content stubs are inflated lazily; getEditorDrawer and getRightDrawerHelper call
	 * initDrawerContent when this is still false.
	 */
	protected boolean drawersInitialized;
	protected AccountPickerCallback accountCallback;
	protected Bitmap usersContentDefaultThumb;
	protected Picasso picassoMain;
	protected Picasso picassoCustom;
	protected SocialPoster usersContentHelper;
	protected AdManager adManager;
	/**
	 * Set in onActivityResult when a photo arrived; onResume clears it and shows the menu
	 * interstitial before photo loading starts.
	 */
	protected boolean menuAdPending;
	/**
	 * Keeps the autoload pro or users-content screens from opening more than once per intent;
	 * onNewIntent resets it.
	 */
	protected boolean autoloadShown;
	protected InstallRewardManager installRewardManager;
	protected AlertDialog installRewardDialog;
	protected AlertDialog methodChoiceDialog;
	protected boolean simpleMethodChosen;
	protected AlertDialog gdprDialog;
	protected Dialog exitDialog;
	protected AdView exitAdView;
	protected boolean exitAdLoaded;
	protected AlertDialog deleteDataDialog;
	/**
	 * Starts true and is only false between onResume and onPause; both load starters wait while it
	 * is true.
	 */
	protected boolean paused = true;
	/**
	 * Synchronized because dialogs add and remove themselves from listeners; onDestroy dismisses
	 * whatever is still here while holding the list's lock.
	 */
	protected List<Dialog> openDialogs = Collections.synchronizedList(new LinkedList<Dialog>());
	/**
	 * UI steps that could not run while fragment state was saved; onPostResume drains them in
	 * order.
	 */
	protected List<Runnable> postResumeActions = new ArrayList<>();
	/**
	 * Last lock mode requested through updateDrawerLockMode; onResume applies it again.
	 */
	protected int drawerLockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
	protected Handler handler = new Handler();
	/**
	 * Start empty and are replaced in setupAds by lists from createAdManagers, so pause, resume
	 * and destroy loops are harmless before ads are set up.
	 */
	protected List<IAdManager> menuAdManagers = new ArrayList<>();
	protected List<IAdManager> saveAdManagers = new ArrayList<>();
	protected List<IAdManager> galleryAdManagers = new ArrayList<>();
	protected List<IAdManager> usersContentAdManagers = new ArrayList<>();
	/**
	 * Held by the save callback while it writes lastSaveResult and lastSaveError and decides
	 * whether to deliver them.
	 */
	protected final Object effectLock = new Object();

	/**
	 * Returns the DATA path of the MediaStore image with the highest _ID, which the camera
	 * fallback in onActivityResult takes as the photo just taken. An empty or null cursor and a
	 * SecurityException both yield null; the cursor is handed to startManagingCursor only when a
	 * row was read.
	 */
	private String queryLastTakenImagePath() {
		try {
			final String[] IMAGE_PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
			Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, MediaStore.Images.Media._ID + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				startManagingCursor(cursor);
				return path;
			}
		} catch (SecurityException e) {
			Log.e("MainActivity", "getLastTakenImagePath exception", e);
		}
		return null;
	}

	private void startContentSync() {
		ContentHelper contentHelper = ((TattooLibraryApp) getApplication()).getContentHelper();
		if (contentHelper != null) {
			contentHelper.startSync(this, true, AppLibraryApp.BG_TASK_DELAY_EXTRA_SHORT);
		}
	}

	/**
	 * The field is copied to a local first so the null check and the call use the same loader even
	 * if setGalleryImageLoader replaces it meanwhile.
	 */
	private void notifyGalleryImageLoader() {
		BitmapLoader loader = galleryImageLoader;
		if (loader != null) {
			loader.onLoadStarted();
		}
	}

	public static Bitmap getTempBitmap() {
		return tempBitmap;
	}

	/**
	 * Builds a prefix such as JPEG_20240101_120000_ with a fixed US locale so the digits are
	 * ASCII, then createTempFile appends a unique suffix and .jpg inside files/cameraPictures. The
	 * mkdirs result is not checked; if the directory cannot exist createTempFile throws
	 * IOException, which onCameraChosen catches.
	 */
	private File createImageFile() throws IOException {
		String fileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
		File dir = new File(getFilesDir(), "cameraPictures");
		dir.mkdirs();
		return File.createTempFile(fileName, ".jpg", dir);
	}

	public static BitmapPool getTattooCache() {
		return tattooCache;
	}

	public static BitmapPool getTattooThumbCache() {
		return tattooThumbCache;
	}

	private void openMoreApps() {
		startActivity(new Intent(this, TattooMoreAppsActivity.class));
	}

	public static TattooItem getCurrentTattoo() {
		return currentTattoo;
	}

	public static Bitmap getBackgroundBitmap() {
		return backgroundBitmap;
	}

	/**
	 * Lazily allocates a 300x300 ARGB_8888 buffer, 300 * 300 * 4 = 360000 bytes, and keeps it in a
	 * static field; when reusable loading is unsupported it returns null and nothing is allocated.
	 */
	public static Bitmap getPreviewBitmapA() {
		if (ReusableLoadImageTask.isSupported() && previewBitmapA == null) {
			previewBitmapA = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		}
		return previewBitmapA;
	}

	/**
	 * Second 300x300 buffer built the same way as getPreviewBitmapA, so callers can alternate
	 * between two previews.
	 */
	public static Bitmap getPreviewBitmapB() {
		if (ReusableLoadImageTask.isSupported() && previewBitmapB == null) {
			previewBitmapB = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		}
		return previewBitmapB;
	}

	/**
	 * Sends one Save stat per applied tattoo through sendSelectionStat; any Throwable is logged so
	 * statistics never interrupt the caller.
	 */
	final void sendSavedTattooStats() {
		try {
			for (int i = 0; i < savedTattoos.size(); i++) {
				sendSelectionStat("Save", savedTattoos.get(i).getSavedKey());
			}
		} catch (Throwable t) {
			Log.e("MainActivity", "Error while sending saved tattoos stats", t);
		}
	}

	@SuppressLint("MissingPermission")
	public static boolean sendStatEvent(Context context, String name, long value) {
		Bundle bundle = new Bundle();
		bundle.putInt("Value", (int) value);

		try {
			FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
			return true;
		} catch (Exception e) {
			Log.e("MainActivity", "sendStatEvent exception", e);
			return false;
		}
	}

	/**
	 * Joins the three parts with underscores, so action Tattoos, category Select and label dragon
	 * give the event name Tattoos_Select_dragon.
	 */
	public static boolean sendTattooStatEvent(Context context, String action, String category, String label, long value) {
		return sendStatEvent(context, action + "_" + category + "_" + label, value);
	}

	public static void setCurrentTattoo(TattooItem tattoo) {
		currentTattoo = tattoo;
	}

	@Override
	public void onAreaSelected(CreateTattooFragment fragment, Bitmap croppedTattoo, Bitmap croppedPhoto, RectF rect) {
		CreateTattooSaveTask.SaveParams saveParams = new CreateTattooSaveTask.SaveParams(croppedTattoo, croppedPhoto, rect);
		CreateTattooSaveTask task = new CreateTattooSaveTask(this, saveParams);
		task.setResultBitmap(getEffectBitmap());
		taskRunner.submitTask(task, new TaskCompleteCallback() {
			@Override
			public void onTaskComplete(Loadable completedTask, CachedEntry result) {
				if (result.isSuccessful()) {
					getTattooApp().getPicturesManager().addCustomTattoo((File) result.getData());

					onBackPressed();

					showPicsDialog("custom", "CreateTattoo");
				} else {
					Toast.makeText(MainActivity.this, R.string.save_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public BitmapProcessor getBitmapProcessor() {
		return bitmapProcessor;
	}

	protected void showUsersContent(int startPage) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTag tag = FragmentTag.USERS_CONTENT;
		// An existing users-content screen is returned to through popBackStack rather than created again, so
		// startPage applies only to a new screen.
		if (fragmentManager.findFragmentByTag(tag.getTag()) != null) {
			getSupportFragmentManager().popBackStack(tag.getTag(), 0);
		} else {
			UsersContentFragment fragment = createUsersContentFragment();
			fragment.setStartPage(startPage);
			replaceFragment(fragment, tag.getTag());
			executePendingTransactions();
		}
	}

	/**
	 * Shows the downloaded-tattoos dialog only when UsageManager still has it pending, the count
	 * is above zero and the activity is not finishing. The pending flag is cleared only after show
	 * returned; if showing throws, false is returned and the dialog stays pending for a later
	 * call.
	 */
	public boolean showDownloadedDialogIfNeeded() {
		int tattoos = UsageManager.getDownloadedTattoosCount(this);

		if (UsageManager.isDownloadedDialogPending(this) && tattoos > 0 && !isFinishing()) {
			try {
				showTattoosDownloadedDialog();
				UsageManager.setDownloadedDialogPending(this, false);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	@Override
	public void onLayerMenu(EffectFragment fragment) {
		showBlockedAd(BLOCK_EFFECT);

		if (exitDialog != null && exitAdLoaded && !isPurchasedLocally()) {
			exitDialog.show();
		} else {
			showDialog(DIALOG_EXIT);
		}
	}

	/**
	 * Lazily creates one AdManager on the block ad unit for showBlockedAd. Its isAdsEnabled
	 * returns true unconditionally, unlike the managers from createAdManagers, which turn off
	 * after a local purchase.
	 */
	protected AbstractAdManager getAdManagerInstance() {
		if (adManager == null) {
			adManager = new AdManager(this, getTattooApp().getBlockAdUnitId()) {
				@Override
				protected boolean isAdsEnabled() {
					return true;
				}
			};
		}
		return adManager;
	}

	public void startUsersContentSync() {
		new UsersContentHelper().startSync(this, true, AppLibraryApp.BG_TASK_DELAY_SHORT);
	}

	@Override
	public void onSave(EffectFragment fragment, boolean share, Matrix matrix, EffectFilter effectFilter, CropType cropType, SaveListener listener, EffectFragment.ResultCallback callback) {
		requestSaveEffect(!share, matrix, effectFilter, cropType, listener, callback);
	}

	public Bitmap getEffectBitmap() {
		return effectBitmap;
	}

	public void showUsersContentRanking() {
		replaceFragment(new UsersContentRankingFragment(), FragmentTag.USERS_CONTENT_RANKING.getTag());
		executePendingTransactions();
	}

	@Override
	public void onDeleteRequested(ResultPhotoFragment fragment, Uri photoUri) {
		showBlockedAd(BLOCK_RESULT);

		boolean deleteFileSuccess = false;

		try {
			String photoPath = FileHelper.getPathFromUri(this, photoUri);
			if (!TextUtils.isEmpty(photoPath)) {
				File fileToDelete = new File(photoPath);
				deleteFileSuccess = fileToDelete.delete();

				if (deleteFileSuccess) {
					MediaScannerConnection.scanFile(this, new String[]{photoPath}, null, null);
					FileHelper.scanMedia(this, photoUri);
				}
			}
		} catch (Exception e) {
			Log.i("test", "delete exception", e);
		}

		if (!deleteFileSuccess) {
			try {
				int deleted = this.getContentResolver().delete(photoUri, null, null);
				deleteFileSuccess = deleted == 1;
			} catch (RuntimeException e) {
				Toast.makeText(this.getApplicationContext(), R.string.photo_delete_no_access, Toast.LENGTH_LONG).show();
			}
		}

		if (deleteFileSuccess) {
			GalleryFragment galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.GALLERY.getTag());
			if (galleryFragment != null) {
				galleryFragment.setFilterUri(photoUri);
				galleryFragment.refresh();
			}
			onBackPressed();
		}
	}

	/**
	 * The first entry keeps the original aspect; the rest carry width divided by height, so 16:9
	 * is 16f / 9f, about 1.78, and 9:16 is about 0.56.
	 */
	public List<CropType> createCropTypes() {
		return Arrays.asList(new CropType.CropTypeOrg(R.string.crop_type_org),
							 new CropType(R.string.crop_type_1_1, 1f), new CropType(R.string.crop_type_2_1, 2f),
							 new CropType(R.string.crop_type_1_2, 0.5f), new CropType(R.string.crop_type_4_3, 4f / 3f),
							 new CropType(R.string.crop_type_3_4, 3f / 4f), new CropType(R.string.crop_type_16_9, 16f / 9f),
							 new CropType(R.string.crop_type_9_16, 9f / 16f));
	}

	/**
	 * Loads as a fresh photo, with EXIF rotation applied and restoring off.
	 */
	protected void loadBitmapInfo(BitmapInfo bitmapInfo) {
		startLoadBitmapInfo(bitmapInfo, true, false);
	}

	/**
	 * Third and last page of the first tutorial part; its dismissal ends the part through
	 * onTutorialClosed. If show throws, the chain simply stops there.
	 */
	protected void showTutorialPart1Step3() {
		Dialog dialog = TutorialManager.createDialog(this, TutorialManager.getFirstPartPage3(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
				onTutorialClosed(TutorialManager.TutorialPart.FIRST);
			}
		});
		openDialogs.add(dialog);
		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onBuyAllClicked(TattooChooserDialogFragment dialog) {
		if (getTattooApp().isProDialogEnabled()) {
			showProDialog(true);
			getTattooApp().sendEvent("opened_prodialog_tattoochooser");
		} else {
			purchaseDefaultItem();
		}
	}

	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
	}

	/**
	 * Builds the load task from createLoadTask, asks for a target size only when both stored
	 * dimensions are positive, and copies the source into AppConsts' photo copy file. A null
	 * result counts as failure. The loaded_photo event is sent whether or not loading succeeded,
	 * then the success or failure handler runs with the same BitmapInfo.
	 */
	protected void startLoadBitmapInfo(final BitmapInfo bitmapInfo, boolean applyRotation, boolean restoring) {
		LoadImageTask task = createLoadTask(bitmapInfo, applyRotation);

		task.setRestoring(restoring);

		if (bitmapInfo.getWidth() > 0 && bitmapInfo.getHeight() > 0) {
			task.setTargetSize(bitmapInfo.getWidth(), bitmapInfo.getHeight());
		}

		task.setRotation(RotateBitmapTask.RotationAngle.fromDegrees(bitmapInfo.getRotation()));

		task.setCopyFile(AppConsts.getPhotoCopyFile(this));

		taskRunner.submitTask(task, new TaskCompleteCallback() {
			@Override
			public void onTaskComplete(Loadable completedTask, CachedEntry result) {
				boolean isSuccessful = result != null && result.isSuccessful();
				getLogger().log("onTaskComplete LoadImageTask isSuccessful=" + isSuccessful);

				getTattooApp().sendEvent("loaded_photo");

				if (isSuccessful) {
					onLoadImageSucceeded(completedTask, result, bitmapInfo);
				} else {
					onLoadImageFailed(completedTask, result, bitmapInfo);
				}
			}
		});
	}

	/**
	 * Second page of the first tutorial part; dismissing it opens step 3, so the pages appear
	 * strictly one after another.
	 */
	protected void showTutorialPart1Step2() {
		Dialog dialog = TutorialManager.createDialog(this, TutorialManager.getFirstPartPage2(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
				showTutorialPart1Step3();
			}
		});
		openDialogs.add(dialog);
		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onAddTattoo(EffectFragment fragment) {
		openPicsForEffect(fragment, null);
	}

	/**
	 * Decodes the default thumbnail once and keeps it until releaseUsersContentDefaultThumb
	 * recycles it.
	 */
	public Bitmap getUsersContentDefaultThumb() {
		if (usersContentDefaultThumb == null) {
			usersContentDefaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.users_content_default_thumb);
		}
		return usersContentDefaultThumb;
	}

	/**
	 * With an effect screen open, the tattoo is loaded in the background and the effect fragment,
	 * cast to TattooLoadListener, is told about loading, success or failure. Without one, the
	 * tattoo is stored as current and the photo source menu opens, so the tattoo gets applied
	 * after a photo is chosen.
	 */
	protected void loadAndApplyTattoo(final TattooItem tattoo) {
		if (effectFragment != null) {
			final TattooLoadListener listener = getResultCallback();
			listener.onTattooLoading(tattoo);

			getTaskRunner().submitTask(tattoo.createTask(getApplicationContext()), new TaskCompleteCallback() {
				@Override
				public void onTaskComplete(Loadable completedTask, CachedEntry result) {
					getLogger().log("onTaskComplete TattooImageTask isSuccessful=" + result.isSuccessful());

					if (result.isSuccessful()) {
						listener.onTattooLoaded((TattooItem) result.getData());
					} else {
						listener.onTattooLoadFailed(tattoo);
					}
				}
			});
		} else {
			setCurrentTattoo(tattoo);
			showPhotoSourceMenu();
		}
	}

	/**
	 * First page of the first tutorial part. Each tutorial dialog adds itself to openDialogs and
	 * removes itself on dismiss before opening the next page, so onDestroy can close whichever
	 * page is showing.
	 */
	protected void showTutorialPart1Step1() {
		Dialog dialog = TutorialManager.createDialog(this, TutorialManager.getFirstPartPage1(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
				showTutorialPart1Step2();
			}
		});
		openDialogs.add(dialog);
		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onImageLoaded(UsersContentViewerFragment fragment, Uri uri, boolean loaded) {
		if (!loaded) {
			Toast.makeText(getApplicationContext(), R.string.loading_error, Toast.LENGTH_LONG).show();
		}

		// popBackStack can throw IllegalStateException when the activity is being torn down; it is
		// ignored because the screen is going away anyway.
		Runnable closeAction = new Runnable() {
			@Override
			public void run() {
				try {
					getSupportFragmentManager().popBackStack();
				} catch (IllegalStateException e) {

				}
			}
		};

		// Same deferral as the other callbacks: while the state is saved, the close waits for
		// onPostResume.
		if (getSupportFragmentManager().isStateSaved()) {
			postResumeActions.add(closeAction);
		} else {
			handler.post(closeAction);
		}
	}

	/**
	 * Collects every DialogFragment currently attached to the support fragment manager, in the
	 * manager's order.
	 */
	protected List<DialogFragment> getDialogFragments() {
		ArrayList<DialogFragment> dialogFragments = new ArrayList<>();
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DialogFragment) {
				dialogFragments.add((DialogFragment) fragment);
			}
		}
		return dialogFragments;
	}

	/**
	 * Migrates and cleans the stored photos before the menu re-checks whether the gallery entry
	 * should be visible, so visibility reflects the migrated state.
	 */
	protected void refreshMenu() {
		PhotoStorage.migrateAndCleanup(this);

		MenuFragment menu = (MenuFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.MENU.getTag());
		if (menu != null) {
			menu.updateGalleryVisibility();
		}
	}

	/**
	 * Only non-null options go into the arguments, so the chooser keeps its own defaults for the
	 * rest. The cache size is set before the fragment is created, and commitAllowingStateLoss lets
	 * this run even after state was saved. The event name is built from the source, e.g. Menu
	 * gives opened_MenuTattooChooserDialogFragment.
	 */
	protected void showTattooChooser(String defaultCategoryName, Boolean hideBuyAll, String source) {
		Bundle args = new Bundle();
		if (hideBuyAll != null)
			args.putBoolean("hideBuyAll", hideBuyAll);
		if (defaultCategoryName != null)
			args.putString("defaultCategoryName", defaultCategoryName);

		BitmapCacheConfig.setCacheSize(CHOOSER_CACHE_SIZE);

		Fragment dialogFragment = createTattooChooserFragment(args);
		dialogFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(dialogFragment, FragmentTag.TATTOO_CHOOSER.getTag());
		transaction.commitAllowingStateLoss();

		getTattooApp().sendEvent("opened_" + source + "TattooChooserDialogFragment");
	}

	@Override
	public void onMoreAppsSelected(MenuFragment fragment) {
		openMoreApps();
	}

	/**
	 * Requests the current FCM registration token; the token is not stored, only success or
	 * failure is logged.
	 */
	protected void fetchFcmToken() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					Log.w("BillingLibActivity", "Fetching FCM registration token failed", task.getException());
					return;
				}

				Log.d("test", "fcm token received");
			}
		});
	}

	/**
	 * Builds a list of photo sources: for each pick intent from ImagePicker only the first
	 * resolving activity is taken, and the system documents UI is left out. The app label and icon
	 * are used when available, else the activity name with no icon. With users content enabled one
	 * more entry opens the users-content gallery with upload, author, like and navigation hidden.
	 */
	protected void showPickImageDialog(TattooMenuItem menuItem, boolean unlocked) {
		ArrayList<PickImageItem> items = new ArrayList<>();
		for (Intent intent : ImagePicker.getPickImageIntents(this, getPackageName() + ".cameraprovider")) {
			Iterator<ResolveInfo> iterator = getPackageManager().queryIntentActivities(intent, 0).iterator();
			if (iterator.hasNext()) {
				ResolveInfo info = iterator.next();
				if (!"com.android.documentsui".equalsIgnoreCase(info.activityInfo.packageName)) {
					Drawable icon = null;
					String label;
					try {
						ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA);
						icon = getPackageManager().getApplicationIcon(applicationInfo);
						label = (String) getPackageManager().getApplicationLabel(applicationInfo);
					} catch (PackageManager.NameNotFoundException e) {
						label = info.activityInfo.name;
					}
					items.add(new PickImageItem(icon, label, new PickIntentRunnable(this, intent)));
				}
			}
		}

		if (getTattooApp().isUsersContentEnabled()) {
			Drawable icon = getResources().getDrawable(R.drawable.icon);
			String label = getString(R.string.menu_users_content).toLowerCase(Locale.getDefault());
			// Capitalizes the lower-cased label, so GALLERY becomes Gallery; an empty label is
			// kept as it is to avoid substring on an empty string.
			String capitalizedLabel = label.length() > 0 ? label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1) : label;
			items.add(new PickImageItem(icon, capitalizedLabel, new Runnable() {
				@Override
				public void run() {
					Fragment fragment = new UsersContentGalleryFragment();
					Bundle args = new Bundle();
					args.putBoolean("hideUpload", true);
					args.putBoolean("hideAuthor", true);
					args.putBoolean("hideLike", true);
					args.putBoolean("hideNavigation", true);
					fragment.setArguments(args);
					replaceFragment(fragment, FragmentTag.USERS_CONTENT_GALLERY.getTag());
					executePendingTransactions();
				}
			}));
		}

		final TattooChooserAdapter adapter = new TattooChooserAdapter(this, items);
		AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog).setTitle(R.string.create_tattoo_select_photo).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				((PickImageItem) adapter.getItem(which)).getAction().run();
				dialogInterface.dismiss();
			}
		}).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
			}
		});
		openDialogs.add(dialog);
		dialog.show();
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// closeDialogs runs after the new dialog is shown; it also dismisses the tattoo chooser,
		// leaving this source list on screen.
		closeDialogs();
	}

	/**
	 * Controlled by the remote flag menu_interstitial_enabled, which defaults to true.
	 * fullscreenAdShowing becomes true only if an ad actually showed; photo loading then waits,
	 * and the close callback clears the flag and starts it.
	 */
	protected void showMenuInterstitial() {
		if (FirebaseHelper.getFCMBoolean(this, "menu_interstitial_enabled", Boolean.TRUE)) {
			IAdManager[] managers = getTattooApp().useOwnMenuAds() ? new IAdManager[] { this } : menuAdManagers.toArray(new IAdManager[0]);
			fullscreenAdShowing = AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(this, "menu") {
				@Override
				public void onAdClosed(IAdManager manager) {
					fullscreenAdShowing = false;
					startPhotoLoading();
				}
			}, managers);
		}
	}

	protected RateActivity.FeedbackCallback createFeedbackCallback() {
		return createFeedbackDatabaseCallback("tattoo", new SendFeedbackDBTask.FeedbackSendCallback() {
			@Override
			public void onResult(SendFeedbackDBTask.FeedbackResult resultArg) {
				Log.i("test", "feedbackResult=" + resultArg);
			}
		});
	}

	/**
	 * With the pro dialog disabled, the upgrade dialog with the unlock product is shown instead.
	 * Only the onboarding source marks the dialog pending, which onDismissed turns into
	 * showOnboardingRate.
	 */
	protected void showProDialogForSource(String source) {
		if (getTattooApp().isProDialogEnabled()) {
			ProDialogFragment dialog = showProDialog(false);

			if (dialog != null && ONBOARDING_KEY.equals(source)) {
				dialog.setPending(true);
			}

			getTattooApp().sendEvent("opened_prodialog_" + source);
		} else {
			showUpgradeToFullVersionWithUnlockDialog(getTattooApp().getFullVersionName(), true, null, getTattooApp().getUnlockProductId());
		}
	}

	@Override
	public void onExit(EffectFragment fragment) {
		finishEffectAndGoBack();
	}

	@Override
	protected void onPurchaseSuccess(boolean silentRestore, boolean profileUpgrade, boolean productChanged) {
		super.onPurchaseSuccess(silentRestore, profileUpgrade, productChanged);

		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof AdBaseFragment) {
				((AdBaseFragment) fragment).updateBannerVisibility(isPurchasedLocally(), false);
			}

			if (fragment instanceof AdCompatFragment) {
				((AdCompatFragment) fragment).updateBannerVisibility(isPurchasedLocally(), false);
			}

			if (fragment instanceof SettingsFragment) {
				((SettingsFragment) fragment).updateVersionPref();
			}
		}
	}

	public BitmapPool getPhotoCache() {
		return photoCache;
	}

	/**
	 * Keeps the loaded URI in tattooPhotoSaveUri for instance state, then either creates the
	 * create-tattoo screen with the new bitmaps or hands them to the one already present.
	 */
	protected void onCreateTattooLoaded(Loadable task, CachedEntry result, CreateTattooLoadTask.LoadResult loadResult) {
		tattooPhotoSaveUri = loadResult.uri;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTag tag = FragmentTag.CREATE_TATTOO;
		CreateTattooFragment fragment = (CreateTattooFragment) fragmentManager.findFragmentByTag(tag.getTag());
		if (fragment == null) {
			CreateTattooFragment newFragment = new CreateTattooFragment();
			newFragment.setBitmaps(loadResult.image, loadResult.mask, loadResult.success);
			replaceFragment(newFragment, tag.getTag());
			executePendingTransactions();
		} else {
			fragment.setBitmaps(loadResult.image, loadResult.mask, loadResult.success);
		}
	}

	/**
	 * Shows the upgrade reminder once: the shown flag is stored right after the first display.
	 * With the pro dialog enabled, the positive button is rewired to close the reminder and open
	 * the pro dialog.
	 */
	protected boolean checkProReminder() {
		if (shouldUseBilling() && !UsageManager.isProReminderShown(this)) {
			final AlertDialog dialog = showUpgradeToFullVersionDialog(getTattooApp().getFullVersionName());

			if (getTattooApp().isProDialogEnabled()) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						showProDialog(true);

						getTattooApp().sendEvent("opened_prodialog_reminder");
					}
				});
			}

			UsageManager.setProReminderShown(this);

			return true;
		}

		return false;
	}

	@Override
	public void onCancelEdit(EffectFragment fragment) {
		if (getTattooApp().isProDialogEnabled()) {
			showProDialog(true);
			getTattooApp().sendEvent("opened_prodialog_effect");
		} else {
			purchaseDefaultItem();
		}
	}

	/**
	 * Opens the recent users-content tab once per intent when UsageManager has the autoload flag;
	 * both autoload flags are cleared so the request is not repeated.
	 */
	protected boolean maybeAutoloadUsersContent() {
		if (!autoloadShown && UsageManager.isAutoloadNewUsersContent(this)) {
			autoloadShown = true;
			UsageManager.clearAutoloadFlags(this);

			openUsersContent(UsersContentFragment.RECENT_TAB);
			return true;
		}

		return false;
	}

	public BitmapLoader getGalleryImageLoader() {
		return galleryImageLoader;
	}

	/**
	 * Calls super.onBackPressed, not this class's override, so EffectFragment.handleBackPressed
	 * cannot intercept the exit again. Bitmaps are freed only after the back stack moved, drawers
	 * are locked closed, and then the pro reminder and downloaded dialog get their chance.
	 */
	protected void finishEffectAndGoBack() {
		closeDialogs();
		super.onBackPressed();
		cleanEffect();
		updateDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		checkProReminder();
		showDownloadedDialogIfNeeded();
	}

	protected void showRateDialogDefault(boolean includePersistentOption) {
		showRateDialog(includePersistentOption, true);
	}

	@Override
	public void onShowTutorial(EffectFragment fragment, TutorialManager.TutorialPart part) {
		if (part == TutorialManager.TutorialPart.FIRST) {
			showTutorialPart1Step1();
		} else if (part == TutorialManager.TutorialPart.SECOND) {
			showTutorialPart2Step1();
		}
	}

	@Override
	protected void onAdsReady() {
		super.onAdsReady();

		List<IAdManager> interstitialAdManagers = new ArrayList<>();

		if (menuAdManagers != null) interstitialAdManagers.addAll(menuAdManagers);
		if (saveAdManagers != null) interstitialAdManagers.addAll(saveAdManagers);
		if (galleryAdManagers != null) interstitialAdManagers.addAll(galleryAdManagers);
		if (usersContentAdManagers != null) interstitialAdManagers.addAll(usersContentAdManagers);
		if (adManagers != null) interstitialAdManagers.addAll(adManagers);

		for (IAdManager interstitialAdManager : interstitialAdManagers) {
			if (interstitialAdManager instanceof UnityAdManager) {
				interstitialAdManager.loadAd();
			}
		}
	}

	/**
	 * Runs the pro purchase flow once when the autoload flag is set and billing is supported, and
	 * returns true only in that case. When autoload already happened or the app is pro, the stored
	 * pro-buy flag is cleared and false is returned.
	 */
	protected boolean maybeShowAutoloadPro() {
		boolean shown = false;
		if (!autoloadShown && !AppConsts.isProVersion(this)) {
			if (UsageManager.isAutoloadProBuy(this) && billingSupported) {
				shown = true;

				if (getTattooApp().isProDialogEnabled()) {
					showProDialog(true);

					getTattooApp().sendEvent("opened_prodialog_autoload");
				} else {
					purchaseDefaultItem();
				}

				autoloadShown = true;
				UsageManager.clearAutoloadFlags(this);
			}
			return shown;
		}

		UsageManager.setAutoloadProBuy(this, false);
		return false;
	}

	protected Intent createGalleryIntent() {
		Intent intent;
		if (GalleryAppHelper.countPickActivities(this) > 0) {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		}
		intent.setType("image/*");
		return Intent.createChooser(intent, getString(R.string.menu_gallery_chooser));
	}

	protected void notifyEffectExit() {
		if (effectFragment != null) {
			effectFragment.onExitRequested();
		}
	}

	/**
	 * The threshold is 3 when the remote rate_dialog_filtering_enabled flag is on and -1
	 * otherwise, so with filtering off any rating from 0 up sets rateRequested. The listener is
	 * installed only when the persistent option is left out.
	 */
	protected void showRateDialog(boolean includePersistentOption, boolean withFeedback) {
		final int threshold = FirebaseHelper.getFCMBoolean(getApplicationContext(), "rate_dialog_filtering_enabled", Boolean.FALSE) ? 3 : -1;

		if (!includePersistentOption) {
			setOnRateListener(new OnRateListener() {
				@Override
				public void onRate(int rating, boolean checked) {
					if (rating > threshold) {
						rateRequested = true;
					}
				}
			});
		} else {
			setOnRateListener(null);
		}

		RateActivity.FeedbackCallback feedbackCallback = withFeedback ? createFeedbackCallback() : null;

		showRateAndFeedbackDialog(getString(R.string.rate_message), getString(R.string.rate_low), threshold, 2000, getString(R.string.rate_hide_button), getString(R.string.rate_rate_button), !includePersistentOption, feedbackCallback);
	}

	@Override
	public void onRate(EffectFragment fragment) {
		requestRate();
	}

	/**
	 * Shows a non-cancelable spinner and dismisses it when the AdMob manager reports loaded,
	 * failed, disabled or timed out. The loop keeps the last AdManager found in menuAdManagers;
	 * with none, a plain delay of delay milliseconds closes the spinner.
	 */
	protected void showAdLoadingDialog(long delay) {
		final ProgressDialog dialog = createLoadingDialog();

		if (!isFinishing()) {
			try {
				dialog.show();
				openDialogs.add(dialog);
			} catch (Exception e) {

			}
		}

		final Runnable action = new Runnable() {
			@Override
			public void run() {
				try {
					openDialogs.remove(dialog);
					dialog.dismiss();
				} catch (Throwable e) {
					Log.e("MenuActivity", "Error while dismissing AdLoadingDialog", e);
				}
			}
		};

		AdManager admobManager = null;
		for (IAdManager manager : menuAdManagers) {
			if (manager instanceof AdManager) {
				admobManager = (AdManager) manager;
			}
		}

		if (admobManager != null) {
			admobManager.showFullscreenAdAsync(delay, new AdManager.AdmobCallback() {
				private void finish() {
					action.run();
				}

				@Override
				public void onAdFailedToLoad(IAdManager manager) {
					finish();
				}

				@Override
				public boolean onAdLoaded(IAdManager manager) {
					finish();
					return false;
				}

				@Override
				public void onAdsDisabled(IAdManager manager) {
					finish();
				}

				@Override
				public void onTimeoutReached(IAdManager manager) {
					finish();
				}
			});
		} else {
			new Handler().postDelayed(action, delay);
		}
	}

	/**
	 * Rotation accumulates modulo 360, so a stored 270 rotated by 180 becomes 90. The stored angle
	 * is updated when the task is submitted, and the bitmap is swapped only on success. When there
	 * is no base photo or bitmap, the callback gets false at once.
	 */
	protected void rotatePhoto(RotateBitmapTask.RotationAngle angle, final EffectFragment.ResultCallback callback) {
		showBlockedAd(BLOCK_EFFECT);

		getLogger().log("rotatePhoto");

		boolean started = false;

		if (baseBitmapInfo != null) {
			Bitmap oldBitmap = baseBitmapInfo.getBitmap();

			if (oldBitmap != null) {
				baseBitmapInfo.setRotation((baseBitmapInfo.getRotation() + angle.degrees) % 360);

				getLogger().log("rotatePhoto started");
				RotateBitmapTask task = new RotateBitmapTask(this, oldBitmap, angle, bitmapProcessor);
				taskRunner.submitTask(task, new TaskCompleteCallback() {
					private void notifyCallback(boolean success) {
						if (callback != null) {
							callback.onResult(success);
						}
					}

					@Override
					public void onTaskComplete(Loadable completedTask, CachedEntry result) {
						boolean isSuccessful = result.isSuccessful();
						getLogger().log("onTaskComplete RotateImageTask isSuccessful=" + isSuccessful);

						if (isSuccessful) {
							Bitmap newBitmap = (Bitmap) result.getData();
							getLogger().log("onTaskComplete RotateImageTask, oldBitmap=" + baseBitmapInfo.getBitmap() + ", newBitmap=" + newBitmap);
							baseBitmapInfo.setBitmap(newBitmap);
						}

						notifyCallback(isSuccessful);
					}
				});

				started = true;
			}
		}

		if (!started && callback != null) {
			callback.onResult(false);
		}
	}

	protected boolean showSaveAdIfNeeded() {
		return showFirstAvailableAdForSave(new EventLoggingAdCallback(this, "save"));
	}

	@Override
	public void onShareRequested(ResultPhotoFragment resultFragment, Uri uri) {
		showBlockedAd(BLOCK_RESULT);

		Bitmap bitmap = resultFragment.getCurrentBitmap();
		showShareDialog(uri, bitmap != null ? bitmap.getWidth() : 256, bitmap != null ? bitmap.getHeight() : 256, "Viewer");
	}

	@Override
	protected ProDialogFragment showProDialogFragment(boolean animate, boolean request) {
		if (canShowInstallReward() && !request) {
			showInstallRewardDialog();
			return null;
		}
		return super.showProDialogFragment(animate, request);
	}

	/**
	 * After an autoload it only clears the flags. Otherwise it proceeds only when the user age is
	 * known, GDPR is either not required or accepted, and onboarding is done; the pro autoload is
	 * tried first and the users-content autoload only when no pro flow was shown.
	 */
	protected void checkStartupDialogs() {
		if (autoloadShown) {
			UsageManager.clearAutoloadFlags(this);
			return;
		}

		if (!isFinishing() && AppLibraryActivity.getUserAge(this) != null
				&& (!AppLibraryActivity.isGDPRRequired(this) || AppLibraryActivity.isGDPRAccepted(this))
				&& UsageManager.isOnboardingCompleted(this) && !maybeShowAutoloadPro()) {
			maybeAutoloadUsersContent();
		}
	}

	public OptionsDrawer getRightDrawerHelper() {
		if (!drawersInitialized) {
			initDrawerContent();
		}

		return rightDrawerHelper;
	}

	/**
	 * The counter moves only when the share dialog will not ask for feedback, and an ad is tried
	 * only when it is 0 before the step. Starting from 0: first save tries an ad and sets 1,
	 * second save skips and sets 0, third tries again.
	 */
	protected boolean showFirstAvailableAdForSave(AdCallback callback) {
		boolean shown = false;
		if (!ShareDialogFragment.shouldShowFeedback(getTattooApp())) {
			// Show every second save
			if (adToggleCounter % 2 == 0) {
				shown = AdHelper.showFirstAvailableAd(callback, saveAdManagers.toArray(new IAdManager[0]));
			}
			adToggleCounter = (adToggleCounter + 1) % 2;
		}
		return shown;
	}

	@Override
	public void onUsersContentSelected(MenuFragment fragment) {
		openUsersContent(UsersContentFragment.POPULAR_TAB);
	}

	protected TaskManager getTaskRunner() {
		return taskRunner;
	}

	/**
	 * The same runnable is given for permission granted and denied, so saving goes ahead either
	 * way.
	 */
	protected void requestSaveEffect(boolean replace, Matrix matrix, EffectFilter effectFilter, CropType cropType, SaveListener listener, EffectFragment.ResultCallback resultCallback) {
		SavePhotoRunnable runnable = new SavePhotoRunnable(this, matrix, replace, resultCallback, effectFilter, cropType, listener);
		requestWriteExternalPermissionOrRun(runnable, runnable);
	}

	/**
	 * First page of the second tutorial part; the chain runs through steps 2 to 5.
	 */
	protected void showTutorialPart2Step1() {
		Dialog dialog = TutorialManager.createDialog(this, TutorialManager.getSecondPartPage1(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
				showTutorialPart2Step2();
			}
		});
		openDialogs.add(dialog);
		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onCameraChosen(MenuSourceDialogFragment fragment) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			cameraLaunched = true;

			AppConsts.createTimestampFile(this);

			try {
				File photoFile = createImageFile();
				photoTempPath = photoFile.getAbsolutePath();
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".cameraprovider", photoFile));
			} catch (IOException e) {
				Log.e("MainActivity", "Cannot create photo file", e);
				photoTempPath = null;
			}

			startActivityForResult(cameraIntent, REQUEST_CAMERA);
		} else {
			Toast.makeText(this, R.string.camera_app_not_found, Toast.LENGTH_LONG).show();
		}

		fragment.dismissAllowingStateLoss();
		closeDialogs();
	}

	/**
	 * Logs a Throwable so the log carries the calling stack. Drops the base photo bitmap, clears
	 * the processor, resets tattoos and caches, forgets the effect screen and discards a pending
	 * save result so showEffectFragment does not replay it.
	 */
	protected void cleanEffect() {
		getLogger().log(new Throwable("cleanEffect"));
		if (baseBitmapInfo != null) {
			baseBitmapInfo.setBitmap(null);
			baseBitmapInfo = null;
		}
		if (bitmapProcessor != null) {
			bitmapProcessor.clear();
		}

		resetAllState();
		effectFragment = null;

		lastSaveResult = null;
		lastSaveError = null;
	}

	/**
	 * Initializes the global Picasso singleton with the disk and memory limits the first time and
	 * then returns Picasso.get().
	 */
	public Picasso getPicasso() {
		if (picassoMain == null) {
			PicassoTools.init(this, PICASSO_MAX_DISK_BYTES, PICASSO_MEMORY_FRACTION);
			picassoMain = Picasso.get();
		}
		return picassoMain;
	}

	/**
	 * Fourth page of the second tutorial part; its dismissal opens the fifth.
	 */
	protected void showTutorialPart2Step4() {
		Dialog dialog = TutorialManager.createDialog(this, TutorialManager.getSecondPartPage4(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
				showTutorialPart2Step5();
			}
		});
		openDialogs.add(dialog);
		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onShareMenuClicked(ShareDialogFragment fragment) {
		onBackPressed();
	}

	/**
	 * Remembers the effect fragment so a tattoo picked in the dialog is applied to it by
	 * loadAndApplyTattoo, then clears the downloaded-dialog pending flag because the pictures are
	 * now being browsed.
	 */
	protected void openPicsForEffect(EffectFragment effectFragment, String categoryName) {
		showBlockedAd(BLOCK_EFFECT);

		this.effectFragment = effectFragment;

		getLogger().log("before showPicsDialog");

		showPicsDialog(categoryName, "Effect");
		UsageManager.setDownloadedDialogPending(this, false);

		getLogger().log("showPicsDialog");
	}

	/**
	 * Last page of the second tutorial part: turning the tutorial setting off and closing the
	 * editor drawer happen before onTutorialClosed.
	 */
	protected void showTutorialPart2Step5() {
		Dialog dialog = TutorialManager.createDialog(this, TutorialManager.getSecondPartPage5(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
				SettingsFragment.setTutorialEnabled(getApplicationContext(), false);
				getEditorDrawer().close();
				onTutorialClosed(TutorialManager.TutorialPart.SECOND);
			}
		});
		openDialogs.add(dialog);
		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	/**
	 * Clears the applied tattoos, recycles every pooled tattoo bitmap, clears BaseParams and
	 * forgets the current tattoo; all of this is static state shared across instances.
	 */
	protected void resetAllState() {
		savedTattoos.clear();

		if (getTattooCache() != null) {
			getTattooCache().recycleAllItems();
		}
		BaseParams.clearAll(this);
		setCurrentTattoo(null);
	}

	/**
	 * When no onboarding dialog is shown, onOnboardingDialogClosed(false) is called directly so
	 * the chain still reaches checkStartupDialogs. The UMP consent dialog is asked for minors
	 * flagged as not adult.
	 */
	protected void startStartupSequence() {
		if (!showOnboardingDialogIfNecessary()) {
			onOnboardingDialogClosed(false);
		}

		showUMPConsentDialogIfNecessary(!AppLibraryActivity.isUserAdult(this), null);

		continueStartup();
		completeStartup();
	}

	/**
	 * Third page of the second tutorial part: it resets the editor options, highlights Layers and
	 * opens the editor drawer before page 4, and the drawer listener in initDrawerContent removes
	 * the highlight once the drawer is open.
	 */
	protected void showTutorialPart2Step3() {
		Dialog dialog = TutorialManager.createDialog(this, TutorialManager.getSecondPartPage3(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
				getEditorDrawer().resetOptions();
				getEditorDrawer().highlightOption(getString(R.string.option_layers));
				getEditorDrawer().open();
				showTutorialPart2Step4();
			}
		});
		openDialogs.add(dialog);
		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	protected void closeDrawers() {
		drawerLayout.closeDrawers();
	}

	/**
	 * With a ReusableBitmap processor there are two buffers; this returns whichever one is not the
	 * current base photo, so the create-tattoo loader can write into it without touching the
	 * edited photo. Returns null for any other processor.
	 */
	public Bitmap getOtherBitmap() {
		BitmapProcessor processor = bitmapProcessor;
		if (processor instanceof ReusableBitmap) {
			Bitmap currentBitmap = baseBitmapInfo != null ? baseBitmapInfo.getBitmap() : null;
			return currentBitmap == processor.getBitmap() ? processor.getTempBitmap() : processor.getBitmap();
		}
		return null;
	}

	/**
	 * Opens the page only when some activity can handle ACTION_VIEW for it; otherwise nothing
	 * happens.
	 */
	protected void openFacebookPage() {
		Uri uri = Uri.parse(AppConsts.FACEBOOK_URL);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);

		if (getPackageManager().queryIntentActivities(myIntent, 0).size() > 0) {
			startActivity(myIntent);
		}
	}

	/**
	 * Second page of the second tutorial part; its dismissal opens page 3.
	 */
	protected void showTutorialPart2Step2() {
		Dialog dialog = TutorialManager.createDialog(this, TutorialManager.getSecondPartPage2(this), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
				showTutorialPart2Step3();
			}
		});
		openDialogs.add(dialog);
		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onOtherFeedbackAction(ShareDialogFragment fragment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getTattooApp().getFeedbackEmail() });
		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(getApplicationInfo().labelRes) + "] " + getString(R.string.feedback_title));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_rate_hint));
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.feedback_title)));
		} catch (ActivityNotFoundException e) {

		}
	}

	/**
	 * Indeterminate spinner that neither back nor an outside touch can close, so it only goes away
	 * when code dismisses it.
	 */
	protected ProgressDialog createLoadingDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.setMessage(this.getString(R.string.loading_wait));
		return dialog;
	}

	public EditorDrawer getEditorDrawer() {
		if (!drawersInitialized) {
			initDrawerContent();
		}

		return leftDrawerHelper;
	}

	/**
	 * Without storage permission the error turns into a snackbar sentence: Loading error becomes
	 * Loading error. followed by the permission text. The effect fragment is looked up before
	 * cleanEffect, and leaving the screen goes through pendingDismissAction so it can wait for
	 * onPostResume if the state is saved.
	 */
	protected void onLoadImageFailed(Loadable task, CachedEntry result, BitmapInfo bitmapInfo) {
		final AbstractEffectFragment fragment = (AbstractEffectFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());

		String message = getString(R.string.loading_error);
		if (isWriteExternalPermissionGranted()) {
			Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
		} else {
			String sentence = !message.trim().endsWith(".") ? message.trim().concat(".") : message;
			showWriteExternalPermissionNeededSnackbar(sentence + " " + getString(R.string.permission_storage_needed));
		}

		cleanEffect();

		pendingDismissAction = new Runnable() {
			@Override
			public void run() {
				if (fragment != null) {
					finishEffectAndGoBack();
				}
			}
		};
		runPendingDismiss();
	}

	protected void showShareDialog(Uri photoUri, int width, int height, String source) {
		ShareDialogFragment shareDialog = createShareDialogFragment();
		shareDialog.setPhoto(photoUri, width, height);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(shareDialog, FragmentTag.SHARE.getTag());
		transaction.commitAllowingStateLoss();
		executePendingTransactions();

		getTattooApp().sendEvent("opened_" + source + "TattooShareDialogFragment");
	}

	@Override
	public void onRootSelected(SettingsFragment fragment) {
		showGdprDialog(null, null);
	}

	/**
	 * The task's processor replaces the shared one, and when a copy file was written the
	 * BitmapInfo URI switches to it, so later reloads read the copy instead of the original
	 * source.
	 */
	protected void onLoadImageSucceeded(Loadable task, CachedEntry result, BitmapInfo bitmapInfo) {
		AbstractEffectFragment fragment = (AbstractEffectFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());

		LoadImageTask.LoadResult loadResult = (LoadImageTask.LoadResult) result.getData();

		bitmapProcessor = loadResult.processor;
		Bitmap newBitmap = loadResult.bitmap;
		getLogger().log("onTaskComplete LoadImageTask, oldBitmap=" + bitmapInfo.getBitmap() + ", newBitmap=" + newBitmap);

		bitmapInfo.setBitmap(newBitmap);

		File file = loadResult.file;
		if (file != null) bitmapInfo.setUri(Uri.fromFile(file));

		showEffectFragment(fragment);
	}

	protected void showPicsDialogForSource(String source) {
		showPicsDialog(null, source);
	}

	/**
	 * Forwards the dismissal to every attached ad fragment, then continues onboarding with the
	 * rate dialog or interstitial when the dialog had been marked pending.
	 */
	@Override
	public void onDismissed(ProDialogFragment dialog) {
		super.onDismissed(dialog);

		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof AdBaseFragment) {
				((AdBaseFragment) fragment).onProDialogDismissed(dialog);
			}

			if (fragment instanceof AdCompatFragment) {
				((AdCompatFragment) fragment).onProDialogDismissed(dialog);
			}
		}

		if (dialog.isPending()) {
			showOnboardingRate(dialog);
		}
	}

	protected MenuSourceDialogFragment createPhotoSourceFragment() {
		return new MenuSourceDialogFragment();
	}

	/**
	 * Picture-first apps start from the tattoo pictures; the others ask for a photo source first.
	 */
	protected void startSelectedMethod() {
		if (getTattooApp().isPictureFirst()) {
			showPicsDialogForSource("Menu");
		} else {
			showPhotoSourceMenu();
		}
	}

	/**
	 * Uses the tattoo chooser with the buy-all button hidden when the chooser is enabled, else the
	 * category dialog from the base class.
	 */
	protected void showPicsDialog(String defaultCategoryName, String source) {
		if (getTattooApp().isTattooChooserEnabled()) {
			showTattooChooser(defaultCategoryName, Boolean.TRUE, source);
		} else {
			showPicsDialogForCategory(defaultCategoryName, source);
		}
	}

	@Override
	public void onProOnlyClicked(TattooChooserDialogFragment dialog, TattooChooserDialogFragment.ProOnlyItem item) {
		if (getTattooApp().isProDialogEnabled()) {
			showProDialog(true);
			getTattooApp().sendEvent("opened_prodialog_proonly");
		} else {
			purchaseDefaultItem();
		}
	}

	/**
	 * A transparent scrim keeps the photo visible behind open drawers; the drawers start locked
	 * closed until an effect screen unlocks them.
	 */
	protected void initDrawerLayout() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		updateDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public PicturesManager getPicturesManager() {
		return getTattooApp().getPicturesManager();
	}

	/**
	 * Accepting or rejecting stores the personalized-ads choice in UsageManager before the
	 * optional callback runs, so the callback already sees the consent as set.
	 */
	protected void showGdprDialog(final Runnable onAccepted, final Runnable onRejected) {
		gdprDialog = AppLibraryActivity.createGDPRDialog(this, true, true, new Runnable() {
			@Override
			public void run() {
				UsageManager.setPersonalizedAdsAccepted(MainActivity.this, true);
				if (onAccepted != null) {
					onAccepted.run();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				UsageManager.setPersonalizedAdsAccepted(MainActivity.this, false);
				if (onRejected != null) {
					onRejected.run();
				}
			}
		});
		gdprDialog.show();
	}

	@Override
	public void onGallerySelected(MenuFragment fragment) {
		openGalleryWithDefaults();
	}

	/**
	 * The flag is set before the helpers are built so getEditorDrawer, called below and from the
	 * listener, does not call this method again. The right handle is 4% of the screen width, 1080
	 * px giving 43, and the listener removes the Layers highlight when the editor drawer opens.
	 */
	protected void initDrawerContent() {
		findViewById(R.id.left_drawer_content_stub).setVisibility(View.VISIBLE);
		findViewById(R.id.right_drawer_content_stub).setVisibility(View.VISIBLE);

		drawersInitialized = true;
		leftDrawerHelper = createEditorDrawer(drawerLayout);
		rightDrawerHelper = createRightDrawerHelper(drawerLayout);

		DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerView == getEditorDrawer().getDrawerView()) {
					getEditorDrawer().removeHighlight(getString(R.string.option_layers));
				}
				super.onDrawerOpened(drawerView);
			}
		};

		Point handleSize = new Point((int) (getResources().getDisplayMetrics().widthPixels * 0.04f), getResources().getDisplayMetrics().heightPixels);
		Integer[] handleViewIds = {R.id.right_drawer_handle_image};
		rightDrawerHandle = DrawerHandle.create(getEditorDrawer().getDrawerView(), R.layout.right_drawer_handle, handleSize, handleViewIds);
		rightDrawerHandle.setDrawerListener(drawerListener);
		getEditorDrawer().setHandleWidthRatio(0.04f);
	}

	protected TattooLoadListener getResultCallback() {
		return (TattooLoadListener) effectFragment;
	}

	/**
	 * The onboarding rate dialog takes precedence; the onboarding interstitial is tried only when
	 * the remote rate flag is off and its own flag is on. Both flags default to false.
	 */
	protected void showOnboardingRate(ProDialogFragment dialog) {
		Boolean defaultValue = Boolean.FALSE;
		if (FirebaseHelper.getFCMBoolean(this, "onboarding_rate_enabled", defaultValue)) {
			showRateDialog(true, false);
		} else if (FirebaseHelper.getFCMBoolean(this, "onboarding_interstitial_enabled", defaultValue)) {
			AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(this, "onboarding"), menuAdManagers.toArray(new IAdManager[0]));
		}
	}

	protected String stackTraceToString(Throwable t) {
		return Util.stackTraceToString(t);
	}

	@Override
	public void onGoodFeedbackAction(ShareDialogFragment fragment) {
		rateApp(null);
	}

	protected EffectFragment createEffectFragment() {
		return new EffectFragment();
	}

	protected void requestRate() {
		showRateDialogDefault(true);
	}

	/**
	 * Synchronized so onResume, restoreState and the viewer callback cannot start the same URI
	 * twice. When both a spare buffer and the background bitmap exist, the reusable task writes
	 * into them. After submitting, the URI moves to tattooPhotoSaveUri, so a later call finds
	 * nothing to load while instance state still knows which photo is in progress.
	 */
	protected synchronized boolean startCreateTattooPhotoLoading() {
		if (tattooPhotoUri != null && !paused) {
			Log.i("test", "startCreateTattooPhotoLoading");

			CreateTattooLoadTask task;
			if (getOtherBitmap() != null && getBackgroundBitmap() != null) {
				task = new ReusableCreateTattooTask(this, tattooPhotoUri, getBackgroundBitmap(), getOtherBitmap());
			} else {
				task = new CreateTattooLoadTask(this, tattooPhotoUri);
			}

			taskRunner.submitTask(task, new TaskCompleteCallback() {
				@Override
				public void onTaskComplete(final Loadable completedTask, final CachedEntry result) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							getLogger().log("onTaskComplete CreateTattooLoadTask isSuccessful=" + result.isSuccessful());

							Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentTag.CREATE_TATTOO.getTag());
							// When no create-tattoo screen is on the stack, the stack is unwound
							// first. While an effect is open it goes back to the EFFECT entry.
							// Otherwise popBackStack() is called once per back stack entry, with the count
							// re-read on every pass.
							if (fragment == null) {
								if (effectFragment != null) {
									getSupportFragmentManager().popBackStack(FragmentTag.EFFECT.getTag(), 0);
								} else {
									for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
										getSupportFragmentManager().popBackStack();
									}
								}
							}

							if (result.isSuccessful()) {
								CreateTattooLoadTask.LoadResult loadResult = (CreateTattooLoadTask.LoadResult) result.getData();
								onCreateTattooLoaded(completedTask, result, loadResult);
							} else {
								// On failure the in-progress URI is forgotten so a recreated
								// activity does not retry it.
								tattooPhotoSaveUri = null;

								String message = getString(R.string.loading_error);
								if (isWriteExternalPermissionGranted()) {
									Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
								} else {
									String sentence = !message.trim().endsWith(".") ? message.trim().concat(".") : message;
									showWriteExternalPermissionNeededSnackbar(sentence + " " + getString(R.string.permission_storage_needed));
								}
							}
						}
					};

					// While isStateSaved() reports true, the UI work is queued in postResumeActions and run
					// from onPostResume. Otherwise it runs at once.
					if (getSupportFragmentManager().isStateSaved()) {
						postResumeActions.add(runnable);
					} else {
						runnable.run();
					}
				}
			});

			tattooPhotoSaveUri = tattooPhotoUri;
			tattooPhotoUri = null;
			return true;
		}
		return false;
	}

	@Override
	public void onPhotosSelected(SettingsFragment fragment) {
		List<GalleryPhotos.Photo> photos = PhotoStorage.listAllPhotos(this);
		if (photos.isEmpty()) {
			Toast.makeText(this, R.string.settings_photos_empty, Toast.LENGTH_SHORT).show();
			return;
		}

		String originalPath = FileHelper.getPathFromUri(this, photos.get(0).uri);
		Uri shareUri = !TextUtils.isEmpty(originalPath) ? FileProvider.getUriForFile(this, getPackageName() + ".shareprovider", new File(originalPath)) : photos.get(0).uri;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(shareUri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (ShareHelper.canResolveActivity(this, intent)) {
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.settings_photos_no_app, Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("MissingPermission")
	protected Dialog createExitDialog(boolean withAd) {
		ViewGroup adRoot;

		if (withAd) {
			adRoot = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.effect_exit_dialog, null, false);

			int adMargin = (int) (getResources().getDisplayMetrics().heightPixels * 0.04f);
			adRoot.setPadding(0, adMargin, 0, adMargin);

			exitAdView = new AdView(this);
			exitAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			exitAdView.setAdUnitId(getTattooApp().getExitAdUnitId());

			adRoot.addView(exitAdView);

			AdRequest.Builder builder = new AdRequest.Builder();
			if (AppLibraryActivity.isGDPRRequired(this) && !AppLibraryActivity.isPersonalizedAdsAccepted(this)) {
				Bundle data = new Bundle();
				data.putString("npa", "1");
				builder.addNetworkExtrasBundle(AdMobAdapter.class, data);
			}
			AdRequest request = builder.build();

			exitAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					exitAdLoaded = false;
				}

				@Override
				public void onAdLoaded() {
					exitAdLoaded = true;
				}
			});

			// If loadAd throws, exitAdLoaded stays false, and onLayerMenu falls back to the DIALOG_EXIT
			// dialog without an ad.
			try {
				exitAdView.loadAd(request);
			} catch (Exception e) {
				exitAdView = null;
				exitAdLoaded = false;
			}
		} else {
			adRoot = null;
		}

		return new AlertDialog.Builder(this).setTitle(R.string.effect_menu_dialog_title).setMessage((withAd ? "\n" : "") + getString(R.string.effect_menu_dialog_message)).setPositiveButton(R.string.effect_menu_dialog_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes asks the effect screen to exit; the negative button has no listener and just
				// closes the dialog.
				notifyEffectExit();
			}
		}).setNegativeButton(R.string.effect_menu_dialog_no, null).setView(adRoot).create();
	}

	public LinkedList<EffectEditorModel> getSavedTattoos() {
		return savedTattoos;
	}

	/**
	 * Clears the stored result first so showEffectFragment does not replay it. On success the
	 * share dialog opens or, when only saving, the thumbnail is recycled at once. On failure
	 * handleSaveFailure may take over; if it returns false the exception and its cause are
	 * reported with stack traces. The callback hears the outcome in every case.
	 */
	protected void onSaveTaskCompleted(SaveImageTask.SaveResult saveResult, Throwable saveException, boolean showResult, EffectFragment.ResultCallback resultCallback) {
		lastSaveResult = null;
		lastSaveError = null;
		boolean isSuccessful = saveResult != null;
		getLogger().log("onSaveTaskCompleted isSuccessful=" + isSuccessful);

		if (isSuccessful) {
			onSaveSuccess(saveResult);
			if (showResult) {
				showShareDialog(saveResult.uri, saveResult.width, saveResult.height, "Save");
			} else {
				Bitmap thumbnail = saveResult.thumbnail;
				if (thumbnail != null) {
					thumbnail.recycle();
				}
			}
		} else if (!handleSaveFailure(saveResult, saveException, showResult, resultCallback)) {
			HashMap<String, String> customData = new HashMap<>();
			customData.put("saveException", stackTraceToString(saveException));
			if (saveException != null && saveException.getCause() != null) {
				customData.put("saveExceptionCause", stackTraceToString(saveException.getCause()));
			}
			getTattooApp().reportException(saveException, customData);
		}

		if (resultCallback != null) {
			resultCallback.onResult(isSuccessful);
		}
	}

	/**
	 * Starts the gallery chooser from the fragment when one is given, so the result goes back to
	 * that fragment, otherwise from the activity; without a resolving app a toast is shown and
	 * false returned.
	 */
	public boolean startGalleryIntent(int requestCode, Fragment fragment) {
		Intent intent = createGalleryIntent();
		if (intent.resolveActivity(getPackageManager()) != null) {
			if (fragment != null) {
				fragment.startActivityForResult(intent, requestCode);
			} else {
				startActivityForResult(intent, requestCode);
			}
			return true;
		}
		Toast.makeText(this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
		return false;
	}

	@Override
	public void onWatermarkClick(EffectFragment fragment) {
		if (getTattooApp().isProDialogEnabled()) {
			showProDialog(true);
			getTattooApp().sendEvent("opened_prodialog_watermark");
		} else {
			purchaseDefaultItem();
		}
	}

	@Override
	public void onPhotoSelected(UsersContentRankingProfileFragment fragment, List<Integer> photoIds, int index) {
		onPhotoSelected((UsersContentGalleryFragment) null, photoIds, index);
	}

	protected EffectSimpleFragment createEffectSimpleFragment() {
		return new EffectSimpleFragment();
	}

	/**
	 * In picture-first apps the end of part one starts part two right away; the tutorial counts as
	 * shown after either part.
	 */
	protected void onTutorialClosed(TutorialManager.TutorialPart part) {
		if (getTattooApp().isPictureFirst() && part == TutorialManager.TutorialPart.FIRST) {
			showTutorialPart2Step1();
		}

		UsageManager.setTutorialShown(this, true);
	}

	/**
	 * Synchronized for the same reason as the create-tattoo loader. Nothing starts while paused or
	 * while a menu interstitial is up; the photo gets a new BitmapInfo that becomes the shared
	 * base photo, and photoUri is cleared so the load starts once.
	 */
	protected synchronized boolean startPhotoLoading() {
		if (photoUri != null && !fullscreenAdShowing && !paused) {
			Log.i("test", "startPhotoLoading");

			getLogger().log("MainActivity.onResume new baseBitmapInfo");

			notifyGalleryImageLoader();

			baseBitmapInfo = new BitmapInfo(photoUri);
			startLoadBitmapInfo(baseBitmapInfo, true, false);
			photoUri = null;
			return true;
		}
		return false;
	}

	@Override
	public void onRotate(EffectFragment fragment, RotateBitmapTask.RotationAngle angle, EffectFragment.ResultCallback callback) {
		rotatePhoto(angle, callback);
	}

	@Override
	public void onPhotoSelected(UsersContentGalleryFragment fragment, List<Integer> photoIds, int index) {
		Bundle args = new Bundle();
		int size = photoIds.size();
		int[] ids = new int[size];
		for (int i = 0; i < size; i++) {
			ids[i] = photoIds.get(i).intValue();
		}
		if (fragment != null) {
			args.putAll(fragment.getArguments());
		}
		args.putIntArray("photosIds", ids);
		args.putInt("photoIndex", index);
		Log.i("MainActivity", "photo id: " + String.valueOf(photoIds.get(index)));

		FragmentTag tag = FragmentTag.USERS_CONTENT_VIEWER;
		String tagName = tag.getTag();
		UsersContentViewerFragment viewerFragment = (UsersContentViewerFragment) getSupportFragmentManager().findFragmentByTag(tagName);
		if (viewerFragment == null) {
			Fragment newFragment = createUsersContentViewerFragment();
			newFragment.setArguments(args);
			replaceFragment(newFragment, tag.getTag());
			executePendingTransactions();
		} else {
			Bundle arguments = viewerFragment.getArguments();
			arguments.clear();
			arguments.putAll(args);
			getSupportFragmentManager().popBackStackImmediate(tagName, 0);
			viewerFragment.showCurrentPhoto();
		}
	}

	@Override
	protected void closeDialogs() {
		super.closeDialogs();

		dismissTattooChooserFragment();
	}

	/**
	 * Local fallback used when the database query fails or returns nothing. For example, category
	 * 3 with a null author adds every local photo in category 3; the author hash is compared
	 * without case.
	 */
	protected void addMatchingPhotoIds(Integer categoryId, String authorHash, List<Integer> out) {
		ArrayList<UsersContentPhoto> photos = new ArrayList<>();
		getTattooApp().loadLocalUsersContentPhotos(photos);

		for (UsersContentPhoto photo : photos) {
			// A null categoryId or authorHash matches everything. The authorHash comparison ignores case.
			boolean categoryMatch = categoryId == null || photo.getCategoryId() == categoryId.intValue();
			boolean authorMatch = authorHash == null || authorHash.equalsIgnoreCase(photo.getAuthorHash());

			if (categoryMatch && authorMatch) {
				out.add(Integer.valueOf(photo.getId()));
			}
		}
	}

	@Override
	public void onTattooRequested(UsersContentViewerFragment fragment, Uri uri) {
		tattooPhotoUri = uri;
		startCreateTattooPhotoLoading();
	}

	@Override
	public void onGalleryChosen(final MenuSourceDialogFragment fragment) {
		Runnable open = new Runnable() {
			@Override
			public void run() {
				if (startGalleryIntent(REQUEST_GALLERY, null)) {
					cameraLaunched = true;
				}
				fragment.dismissAllowingStateLoss();
				closeDialogs();
			}
		};

		requestWriteExternalPermissionOrRun(open, open);
	}

	protected GalleryFragment createGalleryFragment() {
		return new GalleryFragment();
	}

	/**
	 * The action is cleared only after it ran without IllegalStateException; otherwise it stays
	 * set and onPostResume runs it again.
	 */
	protected void runPendingDismiss() {
		synchronized (pendingDismissLock) {
			if (runSafely(pendingDismissAction)) {
				pendingDismissAction = null;
			}
		}
	}

	@Override
	public OnboardingDialog createOnboardingDialog() {
		OnboardingDialog.Page[] pages = new OnboardingDialog.Page[] {
				new OnboardingDialog.Page(R.drawable.onboarding1, R.raw.onboarding1,
						R.string.onboarding_page1_title, R.string.onboarding_page1_subtitle),
				new OnboardingDialog.Page(R.drawable.onboarding2, R.raw.onboarding2,
						R.string.onboarding_page2_title, R.string.onboarding_page2_subtitle),
				new OnboardingDialog.Page(R.drawable.onboarding3, 0,
						R.string.onboarding_page3_title, R.string.onboarding_page3_subtitle) };

		return new OnboardingDialog(this, pages);
	}

	@Override
	public void onEffectFailed(CreateTattooFragment fragment, Exception exception) {
		Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
		getLogger().log(exception);

		getSupportFragmentManager().popBackStack();
	}

	protected List<IAdManager> createGalleryAdManagers() {
		return createAdManagers(getTattooApp().getGalleryFbAdId(), getTattooApp().getGalleryAdmobAdId(), getTattooApp().getGalleryUnityAdId(), true);
	}

	/**
	 * Returns null and logs instead of throwing when the database access fails.
	 */
	public UsersContentPhoto getPhotoById(int photoId) {
		try {
			return getTattooApp().getUsersContentDatabase().getPhotoById(photoId);
		} catch (Throwable t) {
			Log.e("MainActivity", "Error while getting photo by id", t);
			return null;
		}
	}

	/**
	 * Returns true only when the runnable was not null and finished without IllegalStateException;
	 * other exceptions propagate to the caller.
	 */
	protected boolean runSafely(Runnable r) {
		if (r != null) {
			try {
				r.run();
				return true;
			} catch (IllegalStateException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public void onMorePicturesSelected(MenuFragment fragment) {
		shareApp();
	}

	/**
	 * Order matters because callers try managers first to last: AdMob, then Unity, then the
	 * activity itself when includeSelf is set. Empty ids add nothing, and both network managers
	 * switch themselves off after a local purchase.
	 */
	protected List<IAdManager> createAdManagers(String fbId, String admobId, String unityId, boolean includeSelf) {
		ArrayList<IAdManager> adManagersList = new ArrayList<>();

		if (!TextUtils.isEmpty(admobId)) {
			adManagersList.add(new AdManager(this, admobId) {
				@Override
				protected boolean isAdsEnabled() {
					return !isPurchasedLocally();
				}
			});
		}

		if (!TextUtils.isEmpty(unityId)) {
			adManagersList.add(new UnityAdManager(this, unityId) {
				@Override
				protected boolean isAdsEnabled() {
					return !isPurchasedLocally();
				}
			});
		}

		if (includeSelf) {
			adManagersList.add(this);
		}

		return adManagersList;
	}

	/**
	 * The memory cache is one tenth of the heap above 40 MB, held between 1 MB and 8 MB. A 256 MB
	 * heap gives 22649241 bytes, capped to 8388608; a 64 MB heap gives 2516582 bytes. The instance
	 * lives until clearPicassoCache shuts it down.
	 */
	public Picasso getPicassoCache() {
		if (picassoCustom == null) {
			int cacheSize = Math.max(1024 * 1024, Math.min((int) (Runtime.getRuntime().maxMemory() - 40 * 1024 * 1024L) / 10, 8 * 1024 * 1024));

			picassoCustom = new Picasso.Builder(this).memoryCache(new LruCache(cacheSize)).build();

			getLogger().log("Picasso cache size: " + cacheSize);
		}
		return picassoCustom;
	}

	/**
	 * Same retry rule as runPendingDismiss, for the action that leaves a failed result photo.
	 */
	protected void runPendingResult() {
		synchronized (pendingResultLock) {
			if (runSafely(pendingResultAction)) {
				pendingResultAction = null;
			}
		}
	}

	@Override
	public void onPictureSelected(TattooChooserDialogFragment fragment, TattooItem picture, TattooCategory category) {
		boolean unlocked = isItemUnlocked(picture, category);
		onItemUnlocked(picture, unlocked);

		if (unlocked) {
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}
		} else {
			showUnlockDialog(picture.getPath());
		}
	}

	protected OptionsDrawer createRightDrawerHelper(DrawerLayout drawerLayout) {
		return new OptionsDrawer(this, drawerLayout);
	}

	/**
	 * Asks the database for ids ordered by likes. If it throws, partial results are dropped; if
	 * the list is then empty, all matching local photos are added instead, with offset and limit
	 * not applied.
	 */
	public List<Integer> getPopularPhotoIds(Integer categoryId, String authorHash, Integer offset, Integer limit) {
		ArrayList<Integer> ids = new ArrayList<>();

		try {
			getTattooApp().getUsersContentDatabase().getPhotoIdsOrderedByLikes(false, false, categoryId, authorHash, offset, limit, ids);
		} catch (Throwable t) {
			Log.e("MainActivity", "Error while getting popular photos", t);

			ids.clear();
		}

		if (ids.isEmpty()) {
			addMatchingPhotoIds(categoryId, authorHash, ids);
		}

		return ids;
	}

	/**
	 * Replaces the main container with the slide animation and adds the change to the back stack
	 * under the same tag.
	 */
	protected void replaceFragment(Fragment fragment, String tag) {
		replaceFragmentWithAnimation(fragment, tag, true);
	}

	@Override
	public void onAuthorSelected(UsersContentViewerFragment fragment, UsersContentAuthor author) {
		onAuthorSelected((UsersContentRankingFragment) null, author);
	}

	/**
	 * The reusable task writes into the shared ReusableBitmap and is used only when it is
	 * supported and such a processor exists; it takes no applyRotation argument. Otherwise a plain
	 * LoadImageTask is built.
	 */
	protected LoadImageTask createLoadTask(BitmapInfo bitmapInfo, boolean applyRotation) {
		if (ReusableLoadImageTask.isSupported() && bitmapProcessor instanceof ReusableBitmap) {
			return new ReusableLoadImageTask(bitmapInfo.getUri(), this, (ReusableBitmap) bitmapProcessor);
		}
		return new LoadImageTask(bitmapInfo.getUri(), this, applyRotation);
	}

	/**
	 * Same query-and-fallback steps as getPopularPhotoIds, ordered by publish date instead of
	 * likes.
	 */
	public List<Integer> getRecentPhotoIds(Integer categoryId, String authorHash, Integer offset, Integer limit) {
		ArrayList<Integer> ids = new ArrayList<>();

		try {
			getTattooApp().getUsersContentDatabase().getPhotoIdsOrderedByPublishDate(false, false, categoryId, authorHash, offset, limit, ids);
		} catch (Throwable t) {
			Log.e("MainActivity", "Error while getting recent photos", t);

			ids.clear();
		}

		if (ids.isEmpty()) {
			addMatchingPhotoIds(categoryId, authorHash, ids);
		}

		return ids;
	}

	/**
	 * The back stack entry name equals the fragment tag, which lets popBackStack(tag, ...) and
	 * popBackStackTo find the screen later. commitAllowingStateLoss lets the swap happen after
	 * state was saved; an IllegalStateException is logged instead of crashing.
	 */
	protected void replaceFragmentWithAnimation(Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.fragmentLayout, fragment, tag);
		if (addToBackStack) {
			ft.addToBackStack(tag);
		}
		try {
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			Log.e("MainActivity", "replaceFragment exception", e);
		}
	}

	@Override
	public void onUploadRequested(UsersContentGalleryFragment fragment) {
		Bundle args = new Bundle();
		args.putBoolean("hideDelete", true);
		args.putBoolean("hideShare", true);
		openGallery(args);
	}

	protected MenuFragment createMenuFragment() {
		return new MenuFragment();
	}

	/**
	 * Created on first use and released and dropped in onDestroy.
	 */
	public SocialPoster getUsersContentHelperInstance() {
		if (usersContentHelper == null) {
			usersContentHelper = new SocialPoster(this);
		}
		return usersContentHelper;
	}

	/**
	 * The restored effect fragment is found by tag. When the static base photo is gone the tattoo
	 * list is rebuilt from saved ids; one invalid id empties the whole list, and the photo is
	 * reloaded in restoring mode. When the static photo is still there the screen is only
	 * refreshed. Any create-tattoo photo in progress is queued again.
	 */
	protected void restoreState(Bundle savedInstanceState) {
		Log.i("test", "restoreState");

		simpleMethodChosen = savedInstanceState.getBoolean(SIMPLE_METHOD_CHOSEN_KEY, false);
		photoUri = savedInstanceState.getParcelable(PHOTO_URI_KEY);
		photoTempPath = savedInstanceState.getString(PHOTO_TEMP_PATH_KEY);
		effectFragment = (AbstractEffectFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());
		BitmapInfo bmpInfo = savedInstanceState.getParcelable(BASE_BITMAP_INFO_KEY);
		getLogger().log(getClass().getSimpleName() + " restoreState, effectFragment=" + effectFragment + ", bitmapInfo=" + bmpInfo);

		if (hasEffectFragment() && bmpInfo != null) {
			// If there is no reference to the baseBitmapInfo load bitmaps again
			if (baseBitmapInfo == null) {
				// Restore applied tattoos
				ArrayList<Integer> ids = savedInstanceState.getIntegerArrayList(TATTOOS_IDS_KEY);
				if (ids != null) {
					LinkedList<EffectEditorModel> tattoos = new LinkedList<>();

					try {
						for (Integer id : ids) {
							tattoos.add(createTattooDataFromId(id.intValue()));
						}
					} catch (IllegalArgumentException iae) {
						tattoos.clear();
						Log.e("MainActivity", "Failed to restore tattoos", iae);
					}

					savedTattoos.clear();
					savedTattoos.addAll(tattoos);
				}

				baseBitmapInfo = bmpInfo;
				startLoadBitmapInfo(bmpInfo, true, true);
			} else {
				// If bitmaps are still in the memory there is no need to load them again
				showEffectFragment(effectFragment);
			}
		}

		tattooPhotoUri = savedInstanceState.getParcelable(TATTOO_PHOTO_SAVE_URI_KEY);
		startCreateTattooPhotoLoading();
	}

	@Override
	public void onShareClicked(TattooChooserDialogFragment dialog) {
		shareApp();
	}

	protected List<IAdManager> createMenuAdManagers() {
		return createAdManagers(getTattooApp().getMenuFbAdId(), getTattooApp().getMenuAdmobAdId(), getTattooApp().getMenuUnityAdId(), true);
	}

	/**
	 * Returns false when nothing was popped or the pop threw IllegalStateException.
	 */
	protected boolean popBackStackTo(FragmentTag tag, boolean inclusive) {
		boolean popped = false;
		int flags = inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0;
		try {
			popped = getSupportFragmentManager().popBackStackImmediate(tag.getTag(), flags);
		} catch (IllegalStateException e) {

		}
		return popped;
	}

	protected EffectEditorModel createTattooDataFromId(int tattooId) {
		return new EffectEditorModel(this, tattooId);
	}

	@Override
	protected boolean isAdsEnabled() {
		return !AppConsts.isProVersion(getApplicationContext());
	}

	@Override
	public boolean isOnline() {
		return super.isOnline();
	}

	@Override
	public void onSettingsSelected(MenuFragment fragment) {
		replaceFragment(createSettingsFragment(), FragmentTag.SETTINGS.getTag());
		executePendingTransactions();
	}

	protected ResultPhotoFragment createResultPhotoFragment() {
		return new ResultPhotoFragment();
	}

	protected void dismissMethodChoiceDialog() {
		try {
			methodChoiceDialog.dismiss();
		} catch (Throwable t) {

		}
	}

	/**
	 * Tries the networks configured for the given place in order and stops at the first that
	 * reports shown. The block entry shows BlockManager's dialog and counts as shown, the exit
	 * entry ends the process with System.exit(0), and any other name is skipped. Without an active
	 * manager or a list, false is returned.
	 */
	public boolean showBlockedAd(String where) {
		BlockManager manager = blockManager;
		if (manager != null && !manager.isDisabled()) {
			List<String> networks = blockManager.getNetworks(where);
			if (networks == null) return false;

			for (String network : networks) {
				boolean shown;

				if (BLOCK_ADMOB.equalsIgnoreCase(network)) {
					shown = getAdManagerInstance().showFullscreenAd(null);
				} else if (BLOCK_FB.equalsIgnoreCase(network)) {
					shown = isFullscreenFbAdEnabled();
				} else if (BLOCK_APPLOVIN.equalsIgnoreCase(network)) {
					shown = isAppLovinAdEnabled();
				} else if (BLOCK_BLOCK.equalsIgnoreCase(network)) {
					BlockManager.createBlockDialog(this).show();
					shown = true;
				} else {
					if (BLOCK_EXIT.equalsIgnoreCase(network)) {
						System.exit(0);
					}
					shown = false;
				}

				if (shown) return true;
			}
		}

		return false;
	}

	protected EditorDrawer createEditorDrawer(DrawerLayout drawerLayout) {
		return new EditorDrawer(this, drawerLayout, createCropTypes());
	}

	protected void dismissDeleteDataDialog() {
		try {
			deleteDataDialog.dismiss();
		} catch (Throwable t) {

		}
	}

	protected void runSaveTask(SaveImageTask saveImageTask, TaskCompleteCallback callback) {
		taskRunner.submitTask(saveImageTask, callback);
	}

	@Override
	public void onProCategoryClicked(TattooChooserDialogFragment dialog) {
		if (getTattooApp().isProDialogEnabled()) {
			showProDialog(true);
			getTattooApp().sendEvent("opened_prodialog_tattoochooser");
		} else {
			purchaseDefaultItem();
		}
	}

	protected List<IAdManager> createSaveAdManagers() {
		return createAdManagers(getTattooApp().getSaveFbAdId(), getTattooApp().getSaveAdmobAdId(), getTattooApp().getSaveUnityAdId(), true);
	}

	protected void dismissExitDialog() {
		try {
			exitDialog.dismiss();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onPhotoClicked(final GalleryFragment fragment, final List<GalleryPhotos.Photo> photos, final int position) {
		showBlockedAd(BLOCK_GALLERY);

		// The result screen gets the gallery's own arguments plus the URIs of all listed photos
		// and the tapped position, so it can page through the list.
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				Fragment resultFragment = createResultPhotoFragment();

				final int photosCount = photos.size();
				Uri[] uris = new Uri[photosCount];

				for (int i = 0; i < photosCount; i++) {
					uris[i] = photos.get(i).uri;
				}

				Bundle b = new Bundle();
				Bundle args = fragment.getArguments();
				if (args != null) {
					b.putAll(args);
				}
				b.putParcelableArray("photosUris", uris);
				b.putInt("photoIndex", position);

				resultFragment.setArguments(b);

				replaceFragment(resultFragment, FragmentTag.RESULT_PHOTO.getTag());
			}
		};

		UsageManager.incrementGalleryOpenCount(this);
		boolean runNow = true;
		if (UsageManager.getGalleryOpenCount(this) % 4L == 0L) {
			runNow = !AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(this, "gallery") {
				@Override
				public void onAdClosed(IAdManager manager) {
					action.run();
				}
			}, galleryAdManagers.toArray(new IAdManager[0]));
		}

		if (runNow) {
			action.run();
		}
	}

	@Override
	protected List<TattooCategory> getCategories() {
		return getPicturesManager().getCategories();
	}

	/**
	 * Reads the shared base photo, tattoo list and processor when the task is built, so it must
	 * run while the effect state is still in place.
	 */
	protected SaveImageTask createSaveTask(EffectFilter effectFilter, CropType cropType, SaveListener listener) {
		SaveImageTask saveImageTask = new SaveImageTask(this, baseBitmapInfo, savedTattoos, bitmapProcessor, effectFilter, cropType, ShareDialogFragment.getThumbnailSize(this));
		saveImageTask.setListener(listener);
		return saveImageTask;
	}

	protected void dismissGdprDialog() {
		try {
			gdprDialog.dismiss();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onGdprChanged(SettingsFragment fragment, boolean accepted) {
		AppLibraryActivity.setPersonalizedAdsAccepted(this, accepted);
	}

	/**
	 * Failure data that is not a Throwable is replaced by a RuntimeException with the message Save
	 * error, so onSaveTaskCompleted always has something to report. Recording and delivering
	 * happen under effectLock.
	 */
	protected TaskCompleteCallback createSaveCallback(final boolean showResult, final EffectFragment.ResultCallback resultCallback) {
		return new TaskCompleteCallback() {
			@Override
			public void onTaskComplete(Loadable task, CachedEntry result) {
				synchronized (effectLock) {
					lastSaveResult = result.isSuccessful() ? (SaveImageTask.SaveResult) result.getData() : null;
					lastSaveError = !result.isSuccessful() ? (result.getData() instanceof Throwable ? (Throwable) result.getData() : new RuntimeException("Save error")) : null;
					if (!deferSaveResult) {
						onSaveTaskCompleted(lastSaveResult, lastSaveError, showResult, resultCallback);
					}
				}
			}
		};
	}

	/**
	 * The block manager is created and started only when the app does not disable it;
	 * onBlockManagerReady follows at once.
	 */
	protected void initBlockManager() {
		if (!getTattooApp().isBlockDisabled()) {
			blockManager = new BlockManager(this, getTattooApp().getBlockConfigId());
			blockManager.start(null);
			onBlockManagerReady();
		}
	}

	@Override
	public void onDeleteDataSelected(SettingsFragment fragment) {
		showDeleteDataDialog();
	}

	protected SettingsFragment createSettingsFragment() {
		return new SettingsFragment();
	}

	/**
	 * The photo buffer holds one twelfth of the heap, kept between 3 MB and 16 MB, as rows of 2048
	 * ARGB pixels of 4 bytes. A 256 MB heap hits the 16777216-byte cap and gives 2048 rows; a 64
	 * MB heap gives 5592405 bytes and 682 rows.
	 */
	protected void initMemoryCaches() {
		long maxMemory = Runtime.getRuntime().maxMemory();
		getLogger().log("maxMemory: " + maxMemory);

		if (ReusableLoadImageTask.isSupported()) {
			if (bitmapProcessor == null) {
				long photoMemorySize = Math.max(3 * 1024 * 1024L, Math.min(maxMemory / 12, 16 * 1024 * 1024L));
				int rows = (int) (photoMemorySize / 4 / 2048);
				bitmapProcessor = new ReusableBitmap(2048, rows);
				getLogger().log("photo memory size: " + photoMemorySize);
			}
			// Fixed buffers for the create-tattoo loader and temporary work: 1280x540 background,
			// 768x512 effect bitmap only when create-tattoo is enabled, and 512x512 temp.
			if (backgroundBitmap == null) {
				backgroundBitmap = Bitmap.createBitmap(1280, 540, Bitmap.Config.ARGB_8888);
			}
			if (getTattooApp().isCreateTattooEnabled() && effectBitmap == null) {
				effectBitmap = Bitmap.createBitmap(768, 512, Bitmap.Config.ARGB_8888);
			}
			if (tempBitmap == null) {
				tempBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
			}

			if (tattooCache == null) {
				// Heaps of 64 MB or less get pools built with 256 instead of 512; the thumbnail
				// pool picks 192, 256 or 384 from two separate heap limits.
				int size = (maxMemory <= 64 * 1024 * 1024 /* 64 MB */) ? 256 : 512;
				tattooCache = new BitmapPool(512, size, 3);
				getLogger().log("tattoo memory size: " + tattooCache.getSize());
			}
			if (tattooThumbCache == null) {
				int size1 = (maxMemory <= 64 * 1024 * 1024 /* 64 MB */) ? 192 : (maxMemory <= 160 * 1024 * 1024 /* 160 MB */) ? 256 : 384;
				int size2 = (maxMemory <= 96 * 1024 * 1024 /* 96 MB */) ? 192 : (maxMemory <= 192 * 1024 * 1024 /* 192 MB */) ? 256 : 384;
				tattooThumbCache = new BitmapPool(size1, size2);
				getLogger().log("tattoo thumb memory size: " + tattooThumbCache.getSize());
			}
			// Photo thumbnails take a quarter of the width in portrait and an eighth in landscape,
			// at most 256: a 1080 px portrait screen gives 270, capped to 256, and 720 px gives
			// 180.
			if (photoCache == null) {
				int width = getResources().getDisplayMetrics().widthPixels;
				boolean portrait = width < getResources().getDisplayMetrics().heightPixels;
				int size = Math.min(256, portrait ? width / 4 : width / 8);
				photoCache = new BitmapPool(size, size);
			}
		}
	}

	/**
	 * Skips empty names and custom tattoos, then strips every character outside letters, digits
	 * and underscore, so tribal-01.png is sent as tribal01png.
	 */
	protected void sendSelectionStat(String action, String item) {
		if (!TextUtils.isEmpty(item) && !item.startsWith("custom_")) {
			sendTattooStatEvent(this, "Tattoos", action, item.replaceAll("[^A-Za-z0-9_]", ""), 1L);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		File photoTempFile = photoTempPath != null ? new File(photoTempPath) : null;

		if (resultCode == RESULT_OK) {
			boolean openWrongDialog;
			boolean showErrorDialog;
			boolean photoReceived;
			String photoImagePath;

			if (requestCode == REQUEST_GALLERY) {
				// A gallery result without data keeps whatever photoUri held; only a null photoUri
				// counts as an error.
				if (data != null) photoUri = data.getData();
				showErrorDialog = photoUri == null;

				Log.i("test", "galleryPhotoUri=" + photoUri);
				openWrongDialog = false;
				photoReceived = true;
				photoImagePath = null;
			} else if (requestCode == REQUEST_CAMERA) {
				// A non-empty temp file means the camera wrote where it was told, and that file is
				// used.
				if (photoTempFile != null && photoTempFile.length() > 0L) {
					photoUri = Uri.fromFile(photoTempFile);

					Log.i("test", "photoTempUri=" + photoUri);
					openWrongDialog = false;
					photoReceived = true;
					showErrorDialog = false;
					photoImagePath = null;
				} else {
					// Delete temp photo file
					if (photoTempFile != null) {
						photoTempFile.delete();
					}

					// With no temp file content and no returned URI, the newest MediaStore image
					// is taken as the photo instead.
					if (data == null || data.getData() == null) {
						photoImagePath = queryLastTakenImagePath();
						Log.i("test", "photoImagePath=" + photoImagePath);

						if (photoImagePath != null) {
							File f = new File(photoImagePath);
							long fileLen = f.length();
							// Only a length strictly between 0 and the minimum opens the DIALOG_WRONG_PHOTO
							// warning. A length of 0 is accepted like a normal photo. The path
							// reaches the dialog through the args bundle.
							long minFileLen = AppConsts.getMinPhotoFileLength(this);

							// A file this small is probably not the photo that was just taken
							if (fileLen > 0L && fileLen < minFileLen) {
								openWrongDialog = true;
							} else {
								photoUri = Uri.fromFile(f);
								openWrongDialog = false;
								photoImagePath = null;
							}
							photoReceived = true;
							showErrorDialog = false;
						} else {
							// Error retrieving the image path
							openWrongDialog = false;
							photoReceived = true;
							showErrorDialog = true;
							photoImagePath = null;
						}
					} else {
						// The camera returned a URI in the result data, which is used directly.
						photoUri = data.getData();

						Log.i("test", "photoDataUri=" + photoUri);
						openWrongDialog = false;
						photoReceived = true;
						showErrorDialog = false;
						photoImagePath = null;
					}
				}
			} else {
				openWrongDialog = false;
				photoReceived = false;
				showErrorDialog = false;
				photoImagePath = null;
			}

			// Only one outcome follows: an error toast, the small-file warning, or a flag that
			// makes onResume show the menu interstitial before the photo loads.
			if (showErrorDialog) {
				Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();
			} else if (openWrongDialog) {
				Bundle args = new Bundle();
				args.putString(WRONG_PHOTO_PATH_KEY, photoImagePath);
				showDialog(DIALOG_WRONG_PHOTO, args);
			} else if (photoReceived) {
				menuAdPending = true;
			}
		}

		// A cancelled or failed camera run leaves no photo behind in the private directory.
		if (requestCode == REQUEST_CAMERA && resultCode != RESULT_OK && photoTempFile != null) {
			photoTempFile.delete();
		}

		// cameraLaunched ends with any camera or gallery result; an ad-save result instead gets a
		// chance at the save interstitial.
		if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) {
			if (requestCode == REQUEST_AD_SAVE) {
				showSaveAdIfNeeded();
			}
		} else {
			cameraLaunched = false;
		}

		// The picker result is written straight into tattooPhotoUri inside the condition; a null
		// means nothing usable came back and only a toast follows. A valid URI is picked up by
		// startCreateTattooPhotoLoading in onResume.
		if (requestCode == REQUEST_IMAGE_PICKER && resultCode == RESULT_OK && (tattooPhotoUri = ImagePicker.getImageUriFromResult(this, resultCode, data)) == null) {
			Toast.makeText(this, R.string.loading_error, Toast.LENGTH_SHORT).show();
		}

		// The account name comes from the authAccount extra; a missing extra or missing data
		// counts as failure.
		if (requestCode == REQUEST_ACCOUNT_PICKER) {
			String email = null;

			if (data != null) {
				email = data.getStringExtra("authAccount");
			}

			AccountPickerCallback callback = accountCallback;
			if (callback != null) {
				if (email != null) {
					callback.onSuccess(email);
				} else {
					callback.onFailure();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Fragment current = getCurrentFragment();
		if (current instanceof MenuFragment) {
			if (isHideFlagNotSet()) {
				showRateDialogDefault(false);
				return;
			}
		} else if (current instanceof EffectFragment) {
			((EffectFragment) current).handleBackPressed();
			return;
		} else if (current instanceof CreateTattooFragment) {
			tattooPhotoSaveUri = null;
		} else if (current instanceof UsersContentViewerFragment) {
			if (((UsersContentViewerFragment) current).dismissOptionsPopup()) {
				return;
			}
			UsageManager.incrementUsersContentViewCount(this);
			if (UsageManager.getUsersContentViewCount(this) % 3L == 0L) {
				AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(this, "usersContent"), usersContentAdManagers.toArray(new IAdManager[0]));
			}
		} else if (current instanceof ResultPhotoFragment) {

		}

		super.onBackPressed();
	}

	@Override
	protected void onBillingSetupFinished(boolean success) {
		super.onBillingSetupFinished(success);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!AppLibraryActivity.isGDPRRequired(MainActivity.this) || AppLibraryActivity.isGDPRAccepted(MainActivity.this)) {
					checkStartupDialogs();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.TattooTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Launches are counted only for a fresh start, not for recreation.
		if (savedInstanceState == null) {
			UsageManager.incrementLaunchCount(this);
		}
		initMemoryCaches();
		initDrawerLayout();
		refreshMenu();
		taskRunner = new TaskManager(this, createTaskCallback());
		// One-time setup on the first run: a disabled tutorial is marked as shown, and the rate,
		// promotion and install notifications are scheduled.
		if (!UsageManager.isFirstSetupDone(this)) {
			if (!SettingsFragment.isTutorialEnabled(this)) {
				UsageManager.setTutorialShown(this, true);
			}
			// The reminders reschedule themselves from here on.
			RateNotificationHelper.scheduleNotification(this);
			PromotionManager.scheduleDefault(this, true);
			FRCAppInstallNotifService.schedule(this);
			UsageManager.setFirstSetupDone(this, true);
		}
		if (getTattooApp().isFirebaseRemoteConfigEnabled()) {
			// A reward for installing the promoted app unlocks pro locally and goes through the
			// same purchase-success path, refreshing banners and settings.
			InstallRewardManager manager = installRewardManager = new InstallRewardManager(this, "pro_unlock_app", new InstallRewardManager.RewardListener() {
				@Override
				public void onReward(Exception e) {
					AppConsts.setProUnlockedOnInstall(MainActivity.this, true);
					MainActivity.this.onPurchaseSuccess(true, false, false);
				}
			});
			if (savedInstanceState != null) {
				manager.restoreState((InstallRewardManager.Save) savedInstanceState.getSerializable(APP_INSTALL_REWARD_SAVE_KEY));
			}
		}
		boolean autoloadProBuy = getIntent().getBooleanExtra(AUTOLOAD_PRO_BUY_KEY, false);
		if (autoloadProBuy) {
			UsageManager.setAutoloadProBuy(this, autoloadProBuy);
			getIntent().putExtra(AUTOLOAD_PRO_BUY_KEY, false);
		}
		boolean autoloadNewUsersContent = TRUE_VALUE.equals(getIntent().getStringExtra(AUTOLOAD_NEW_USERS_CONTENT_KEY));
		if (savedInstanceState == null && autoloadNewUsersContent) {
			UsageManager.setAutoloadNewUsersContent(this, true);
			getIntent().putExtra(AUTOLOAD_NEW_USERS_CONTENT_KEY, (String) null);
		}
		// A second instance above other activities in its task finishes, but the rest of onCreate
		// still runs.
		if (!isTaskRoot()) {
			finish();
		}
		PicturesUpdater.startUpdate(this, true, AppLibraryApp.BG_TASK_DELAY_SHORT);
		ConfigUpdater.startUpdate(this, AppLibraryApp.BG_TASK_DELAY_LONG);
		startMoreAppsDownload();
		AdsWindowActivity.downloadAdsAsync(getApplication(), null, AppLibraryApp.BG_TASK_DELAY_LONG);
		initAdsOnStart();
		// A fresh start past the first launch discards static editing state left from before, then
		// adds the menu without a back stack entry. The downloaded dialog is skipped when pro
		// autoload is pending, and an age dialog, if needed, comes before the startup sequence.
		if (savedInstanceState == null) {
			if (UsageManager.getLaunchCount(this) > 1) {
				resetAllState();
			}
			UsageManager.setSessionCounter(this, 0);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragmentLayout, createMenuFragment(), FragmentTag.MENU.getTag());
			transaction.commit();
			if (!autoloadProBuy) {
				showDownloadedDialogIfNeeded();
			}
			if (showAgeTermsDialogIfNecessary()) {
				getTattooApp().sendEvent("opened_AgeTermsDialog");
			} else {
				startStartupSequence();
			}
		} else {
			restoreState(savedInstanceState);
		}
		startContentSync();
		if (getTattooApp().isUsersContentEnabled()) {
			startUsersContentSync();
		}
		requestNotificationsPermissionOrRun(null, null);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == DIALOG_EXIT) {
			return createExitDialog(false);
		}
		if (id == DIALOG_WRONG_PHOTO) {
			return new AlertDialog.Builder(this).setMessage(R.string.menu_wrong_photo_warning)
					.setPositiveButton(R.string.menu_wrong_photo_warning_cancel, null)
					.setNegativeButton(R.string.menu_wrong_photo_warning_proceed, null).create();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		synchronized (openDialogs) {
			for (Dialog dialog : openDialogs) {
				try {
					dialog.dismiss();
				} catch (Exception e) {

				}
			}
			openDialogs.clear();
		}

		if (taskRunner != null) {
			taskRunner.hideDialog();
		}
		if (usersContentHelper != null) {
			usersContentHelper.release();
			usersContentHelper = null;
		}

		for (IAdManager manager : menuAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onDestroy();
			}
		}
		for (IAdManager manager : saveAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onDestroy();
			}
		}
		for (IAdManager manager : galleryAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onDestroy();
			}
		}
		for (IAdManager manager : usersContentAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onDestroy();
			}
		}
		if (adManager != null) {
			adManager.onDestroy();
		}

		if (installRewardManager != null) {
			installRewardManager.onDestroy();
		}

		BaseAdView adView = exitAdView;
		if (adView != null) {
			adView.destroy();
		}

		dismissMethodChoiceDialog();
		dismissGdprDialog();
		dismissExitDialog();
		dismissDeleteDataDialog();

		super.onDestroy();
	}

	@Override
	protected void onGDPRAccepted() {
		super.onGDPRAccepted();

		UsageManager.setPersonalizedAdsAccepted(this, AppLibraryActivity.isPersonalizedAdsAccepted(this));

		getTattooApp().sendEvent("closed_GDPRDialog");

		startStartupSequence();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("MainActivity", "onNewIntent");
		super.onNewIntent(intent);

		autoloadShown = false;

		if (intent.getBooleanExtra(AUTOLOAD_PRO_BUY_KEY, false)) {
			UsageManager.setAutoloadProBuy(this, true);
			intent.putExtra(AUTOLOAD_PRO_BUY_KEY, false);
			checkStartupDialogs();
		}

		if (TRUE_VALUE.equals(intent.getStringExtra(AUTOLOAD_NEW_USERS_CONTENT_KEY))) {
			UsageManager.setAutoloadNewUsersContent(this, true);
			intent.putExtra(AUTOLOAD_NEW_USERS_CONTENT_KEY, (String) null);
			checkStartupDialogs();
		}
	}

	@Override
	public void onOnboardingDialogClosed(boolean closed) {
		super.onOnboardingDialogClosed(closed);
		if (closed) {
			UsageManager.setOnboardingCompleted(this, true);
		}

		boolean onboardingProEnabled = FirebaseHelper.getFCMBoolean(this, "onboarding_pro_enabled", Boolean.TRUE);

		if (closed && !isPurchasedLocally() && onboardingProEnabled) {
			showProDialogForSource(ONBOARDING_KEY);
		} else {
			checkStartupDialogs();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		paused = true;

		for (IAdManager manager : menuAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onPause();
			}
		}
		for (IAdManager manager : saveAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onPause();
			}
		}
		for (IAdManager manager : galleryAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onPause();
			}
		}
		for (IAdManager manager : usersContentAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onPause();
			}
		}
		if (adManager != null) {
			adManager.onPause();
		}

		BaseAdView adView = exitAdView;
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		runPendingDismiss();
		runPendingResult();

		while (!postResumeActions.isEmpty()) {
			postResumeActions.remove(0).run();
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
		if (id == DIALOG_WRONG_PHOTO) {
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String path = args.getString(WRONG_PHOTO_PATH_KEY);
					photoUri = Uri.fromFile(new File(path == null ? "" : path));
					Log.i("test", "wrongPhotoUri=" + photoUri);
					dialog.dismiss();
					startPhotoLoading();
				}
			});
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
			if (getWritePermission().equals(permissions[i])) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					refreshMenu();
					getTattooApp().sendEvent("granted_write_permission");
				} else {
					getTattooApp().sendEvent("rejected_write_permission");
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (menuAdPending) {
			menuAdPending = false;
			showMenuInterstitial();
		}

		paused = false;

		for (IAdManager manager : menuAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onResume();
			}
		}
		for (IAdManager manager : saveAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onResume();
			}
		}
		for (IAdManager manager : galleryAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onResume();
			}
		}
		for (IAdManager manager : usersContentAdManagers) {
			if (manager instanceof AbstractAdManager) {
				((AbstractAdManager) manager).onResume();
			}
		}
		if (adManager != null) {
			adManager.onResume();
		}

		BaseAdView adView = exitAdView;
		if (adView != null) {
			adView.resume();
		}

		startPhotoLoading();
		updateDrawerLockMode(drawerLockMode);
		startCreateTattooPhotoLoading();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		getLogger().log(getClass().getSimpleName() + " onSaveInstanceState");
		outState.putParcelable(PHOTO_URI_KEY, photoUri);
		outState.putString(PHOTO_TEMP_PATH_KEY, photoTempPath);
		outState.putParcelable(TATTOO_PHOTO_SAVE_URI_KEY, tattooPhotoSaveUri);
		outState.putBoolean(SIMPLE_METHOD_CHOSEN_KEY, simpleMethodChosen);

		try {
			if (baseBitmapInfo != null) {
				outState.putParcelable(BASE_BITMAP_INFO_KEY, baseBitmapInfo);

				ArrayList<Integer> ids = new ArrayList<>();

				for (EffectEditorModel editorModel : savedTattoos) {
					editorModel.saveState();
					ids.add(Integer.valueOf(editorModel.getId()));
				}

				outState.putIntegerArrayList(TATTOOS_IDS_KEY, ids);
			}
		} catch (Exception e) {
			Log.e("MainActivity", "onSaveInstanceState exception", e);
		}

		if (installRewardManager != null) {
			outState.putSerializable(APP_INSTALL_REWARD_SAVE_KEY, installRewardManager.saveState());
		}
	}

	@Override
	protected void onStart() {
		if (installRewardManager != null) {
			installRewardManager.checkInstallation();
			installRewardManager.onStart();
		}

		checkStartupDialogs();

		super.onStart();
	}

	@Override
	protected void onStop() {
		if (installRewardManager != null) {
			installRewardManager.onStop();
		}

		super.onStop();
	}

	@Override
	protected void onUserAgeAcquired(AppLibraryActivity.UserAge userAge) {
		super.onUserAgeAcquired(userAge);

		if (!showGDPRDialogIfNecessary()) {
			startStartupSequence();
		}
	}

	@Override
	public void onMenuPro(MenuFragment fragment) {
		if (shouldUseBilling() || UsageManager.isProButtonEnabled(getApplicationContext())) {
			showProDialogForSource("menubutton");
		}
	}

	@Override
	protected void setupAds() {
		menuAdManagers = createMenuAdManagers();
		saveAdManagers = createSaveAdManagers();
		galleryAdManagers = createGalleryAdManagers();
		usersContentAdManagers = createUsersContentAdManagers();

		if (!TextUtils.isEmpty(getTattooApp().getExitAdUnitId())) {
			exitDialog = createExitDialog(true);
		}

		initBlockManager();

		Fragment currentFragment = getCurrentFragment();

		if (currentFragment instanceof AdBaseFragment) {
			((AdBaseFragment) currentFragment).showAdIfNeeded();
		}

		if (currentFragment instanceof AdCompatFragment) {
			((AdCompatFragment) currentFragment).showAdIfNeeded();
		}

		super.setupAds();
	}

	protected ShareDialogFragment createShareDialogFragment() {
		return new ShareDialogFragment();
	}

	/**
	 * A local purchase rules out the reward; otherwise the install reward manager decides.
	 */
	protected boolean canShowInstallReward() {
		if (isPurchasedLocally()) {
			return false;
		}

		return installRewardManager != null && installRewardManager.canShowReward();
	}

	/**
	 * Unlocked or locked-open modes need the drawer content, so it is built here if missing. The
	 * handle is hidden only for locked-closed.
	 */
	protected void updateDrawerLockMode(int lockMode) {
		drawerLockMode = lockMode;
		if (lockMode == DrawerLayout.LOCK_MODE_UNLOCKED || lockMode == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
			// Force init drawers
			getEditorDrawer();
		}
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(lockMode);
		}
		if (rightDrawerHandle != null) {
			rightDrawerHandle.setVisibility(lockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onPolicySelected(SettingsFragment fragment) {
		NetHelper.showPage(this, getTattooApp().getPrivacyPolicyUrl());
	}

	/**
	 * Every submitTask call here passes a TaskCompleteCallback as user data; anything else raises
	 * ClassCastException. Progress reports are ignored.
	 */
	protected LoadCallback createTaskCallback() {
		return new LoadCallback() {
			@Override
			public void onLoaded(Loadable task, CachedEntry result, Object userData) {
				if (!(userData instanceof TaskCompleteCallback)) {
					throw new ClassCastException("UserData should be an instance of OnTaskCompleteCallback");
				}
				((TaskCompleteCallback) userData).onTaskComplete(task, result);
			}

			@Override
			public void onProgress(String message, Integer progress) {
			}
		};
	}

	public void setGalleryImageLoader(BitmapLoader loader) {
		galleryImageLoader = loader;
	}

	/**
	 * Banner with a plain ad request, without the consent extras the exit ad uses.
	 */
	public View createBannerAdView() {
		AdView bannerView = new AdView(this);
		bannerView.setAdSize(AdSize.BANNER);
		bannerView.setAdUnitId(getTattooApp().getBannerAdUnitId());
		bannerView.loadAd(new AdRequest.Builder().build());
		return bannerView;
	}

	protected TattooChooserDialogFragment createTattooChooserFragment(Bundle args) {
		return new TattooChooserDialogFragment();
	}

	public boolean isCameraLaunched() {
		return cameraLaunched;
	}

	protected UsersContentFragment createUsersContentFragment() {
		return new UsersContentFragment();
	}

	protected boolean hasEffectFragment() {
		return effectFragment != null;
	}

	protected boolean isHideFlagNotSet() {
		return !isHideFlagSet();
	}

	@Override
	public boolean showGDPRDialogIfNecessary(boolean force) {
		boolean result = super.showGDPRDialogIfNecessary(force);
		getTattooApp().sendEvent("opened_GDPRDialog");
		return result;
	}

	@Override
	public boolean showOnboardingDialogIfNecessary() {
		if (!UsageManager.isOnboardingCompleted(this) && UsageManager.getLaunchCount(this) <= 3) {
			return super.showOnboardingDialogIfNecessary();
		}
		return false;
	}

	protected List<IAdManager> createUsersContentAdManagers() {
		return createAdManagers(getTattooApp().getUsersContentFbAdId(), getTattooApp().getUsersContentAdmobAdId(), getTattooApp().getUsersContentUnityAdId(), true);
	}

	/**
	 * Commits with state loss allowed and executes pending transactions at once, so the source
	 * dialog is attached before this returns.
	 */
	protected void showPhotoSourceMenu() {
		showBlockedAd(BLOCK_MENU);

		MenuSourceDialogFragment fragment = createPhotoSourceFragment();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(fragment, FragmentTag.PHOTO_SOURCE.getTag());
		transaction.commitAllowingStateLoss();
		executePendingTransactions();
	}

	/**
	 * A new Handler posts both steps; showEffectFragment uses 500 ms to open both drawers and 1500
	 * ms to close them.
	 */
	protected void scheduleEffectHints(int openDrawerDelay, int closeDrawerDelay) {
		Handler hintHandler = new Handler();
		hintHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getRightDrawerHelper().open();
				getEditorDrawer().open();
			}
		}, openDrawerDelay);
		hintHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getRightDrawerHelper().close();
				getEditorDrawer().close();
			}
		}, closeDrawerDelay);
	}

	@Override
	public void onVersionSelected(SettingsFragment fragment) {
		showProDialogForSource("settings");
	}

	protected UsersContentViewerFragment createUsersContentViewerFragment() {
		return new UsersContentViewerFragment();
	}

	/**
	 * An existing effect screen only reloads its photo. A new one is simple or advanced by
	 * simpleMethodChosen, gets an empty arguments bundle if it had none, and shows drawer hints
	 * when the tutorial is off. Drawers unlock only for screens with options, and a save result
	 * stored while away is delivered with the share dialog and no callback.
	 */
	protected void showEffectFragment(AbstractEffectFragment fragment) {
		if (fragment != null) {
			effectFragment = fragment;
			fragment.reloadPhoto();
		} else {
			EffectFragment newFragment;
			if (simpleMethodChosen) {
				newFragment = createEffectSimpleFragment();
			} else {
				newFragment = createEffectFragment();
			}
			effectFragment = newFragment;

			if (newFragment.getArguments() == null) {
				effectFragment.setArguments(new Bundle());
			}

			replaceFragment(effectFragment, FragmentTag.EFFECT.getTag());
			executePendingTransactions();

			if (!SettingsFragment.isTutorialEnabled(this) && effectFragment.hasOptionsDrawer()) {
				scheduleEffectHints(500, 1500);
			}
		}

		updateDrawerLockMode(effectFragment.hasOptionsDrawer() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		SaveImageTask.SaveResult result = lastSaveResult;
		if (result != null || lastSaveError != null) {
			onSaveTaskCompleted(result, lastSaveError, true, null);
		}
	}

	/**
	 * The message has four lines built from the app to install and this app's name. Cancel opens
	 * the base class's pro dialog directly, skipping this class's override that would offer the
	 * reward again.
	 */
	protected boolean showInstallRewardDialog() {
		if (!canShowInstallReward()) {
			return false;
		}

		String appToInstall = installRewardManager.getAppName();

		String message = getString(R.string.app_install_reward_message0, appToInstall);
		message += "\n" + getString(R.string.app_install_reward_message1, getString(R.string.app_install_reward_install));
		message += "\n" + getString(R.string.app_install_reward_message2, appToInstall);
		message += "\n" + getString(R.string.app_install_reward_message3, getString(R.string.app_name));

		installRewardDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.app_install_reward_install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openDialogs.remove(dialog);
				installRewardManager.installApp();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openDialogs.remove(dialog);
				MainActivity.super.showProDialogFragment(true, false);
			}
		}).show();

		openDialogs.add(installRewardDialog);

		return true;
	}

	@Override
	public void onAuthorSelected(UsersContentRankingFragment fragment, UsersContentAuthor author) {
		Fragment profileFragment = new UsersContentRankingProfileFragment();
		Bundle args = new Bundle();
		args.putSerializable("author", author);
		profileFragment.setArguments(args);
		replaceFragment(profileFragment, FragmentTag.USERS_CONTENT_RANKING_PROFILE.getTag());
		executePendingTransactions();
	}

	public void releaseUsersContentDefaultThumb() {
		if (usersContentDefaultThumb != null) {
			usersContentDefaultThumb.recycle();
			usersContentDefaultThumb = null;
		}
	}

	protected void openGalleryWithDefaults() {
		openGallery(new Bundle());
	}

	@Override
	public void onRateSelected(MenuFragment fragment) {
		requestRate();
	}

	@Override
	protected void onItemUnlocked(BitmapCacheConfig item, boolean unlocked) {
		TattooItem tattooItem = (TattooItem) item;

		if (tattooItem instanceof TattooMenuItem) {
			showPickImageDialog((TattooMenuItem) tattooItem, unlocked);
		} else if (unlocked) {
			loadAndApplyTattoo(tattooItem);
		}

		getLogger().log(getClass().getSimpleName() + " onPicClicked pictureName=" + tattooItem.getPath());

		sendSelectionStat("Select", tattooItem.getPath());
	}

	/**
	 * The gallery screen is pushed with the given arguments after a possible blocked ad for the
	 * menu.
	 */
	protected void openGallery(Bundle args) {
		showBlockedAd(BLOCK_MENU);
		Fragment fragment = createGalleryFragment();
		fragment.setArguments(args);
		replaceFragment(fragment, FragmentTag.GALLERY.getTag());
	}

	/**
	 * Picking simple or advanced starts the flow at once; with the checkbox ticked the choice is
	 * saved so onStartSelected skips the dialog next time.
	 */
	protected void showMethodChoiceDialog() {
		final CheckBox dontShowCheckBox = new CheckBox(this);
		dontShowCheckBox.setText(R.string.main_method_dialog_dont_show);
		methodChoiceDialog = new AlertDialog.Builder(this).setView(dontShowCheckBox).setTitle(R.string.main_method_dialog_title)
				.setMessage("\n" + getString(R.string.main_method_dialog_msg_simple) + "\n\n" + getString(R.string.main_method_dialog_msg_adv) + "\n")
				.setPositiveButton(R.string.main_method_dialog_simple, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						simpleMethodChosen = true;
						if (dontShowCheckBox.isChecked()) {
							SettingsFragment.setSimpleMode(MainActivity.this);
						}
						getTattooApp().sendEvent("chosen_simple_interface");
						startSelectedMethod();
					}
				}).setNegativeButton(R.string.main_method_dialog_adv, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						simpleMethodChosen = false;
						if (dontShowCheckBox.isChecked()) {
							SettingsFragment.setAdvancedMode(MainActivity.this);
						}
						getTattooApp().sendEvent("chosen_advanced_interface");
						startSelectedMethod();
					}
				}).setCancelable(true).create();
		methodChoiceDialog.show();
	}

	@Override
	public void onShare(EffectFragment fragment) {
		shareApp();
	}

	@Override
	protected void onPictureUnlocked(String picture) {
		refreshPictureViews();

		super.onPictureUnlocked(picture);
	}

	/**
	 * Only the custom Picasso from getPicassoCache is cleared and shut down; the global one from
	 * getPicasso stays.
	 */
	public void clearPicassoCache() {
		if (picassoCustom != null) {
			PicassoTools.clearCache(picassoCustom);
			picassoCustom.shutdown();
			picassoCustom = null;
		}
	}

	/**
	 * Stores the callback, then starts the system account picker limited to Google accounts;
	 * onActivityResult reports the chosen account name. Without a handler the callback fails at
	 * once.
	 */
	public void pickGoogleAccount(AccountPickerCallback callback) {
		this.accountCallback = callback;

		String description = getString(R.string.users_content_account_info);
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, description, null, null, null);

		if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_google_play_services, Toast.LENGTH_SHORT).show();
			callback.onFailure();
		}
	}

	/**
	 * Returns true once the dialog was built and tracked, even if show threw.
	 */
	protected boolean showCookiesInfoIfNecessary() {
		if (AppLibraryActivity.isCookiesRequired(this) && !AppLibraryActivity.isCookiesAccepted(this) && !isFinishing()) {
			Dialog dialog = AppLibraryActivity.createCookiesInfoDialog(this);
			openDialogs.add(dialog);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					openDialogs.remove(dialogInterface);
				}
			});

			try {
				dialog.show();
			} catch (Exception e) {

			}

			return true;
		}

		return false;
	}

	@Override
	public void onImageLoadFailed(ResultPhotoFragment photoFragment, Uri photoUri) {
		Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();

		pendingResultAction = new Runnable() {
			@Override
			public void run() {
				if (getCurrentFragment() instanceof ResultPhotoFragment) {
					getSupportFragmentManager().popBackStackImmediate();
				}
			}
		};
		runPendingResult();
	}

	@Override
	protected void refreshPictureViews() {
		TattooChooserDialogFragment chooserDialog = (TattooChooserDialogFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.TATTOO_CHOOSER.getTag());
		if (chooserDialog != null) {
			chooserDialog.refreshAdapter();
		}

		super.refreshPictureViews();
	}

	/**
	 * Returns whether a chooser was found and dismissed.
	 */
	protected boolean dismissTattooChooserFragment() {
		DialogFragment fragment = (TattooChooserDialogFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.TATTOO_CHOOSER.getTag());
		if (fragment != null) {
			fragment.dismissAllowingStateLoss();
			return true;
		}
		return false;
	}

	public void startMoreAppsDownload() {
		MoreAppsActivity.downloadMoreAppsAsync(getApplication(), null, AppLibraryApp.BG_TASK_DELAY_LONG);
	}

	/**
	 * The negative button, labelled with the title, is the request: it only shows a confirmation
	 * toast and sends delete_data_requested. The positive button is cancel.
	 */
	protected void showDeleteDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int titleRes = R.string.settings_delete_data_title;
		deleteDataDialog = builder.setTitle(titleRes)
				.setMessage(getString(R.string.settings_delete_data_dialog_message0) + "\n\n"
						+ getString(R.string.settings_delete_data_dialog_message1) + "\n\n"
						+ getString(R.string.settings_delete_data_dialog_message2))
				.setNegativeButton(titleRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(), R.string.settings_delete_data_confirmation, Toast.LENGTH_LONG).show();
						getTattooApp().sendEvent("delete_data_requested");
					}
				}).setPositiveButton(android.R.string.cancel, null).show();
	}

	@Override
	public void onStartSelected(MenuFragment fragment) {
		boolean useSimple, useAdvanced;

		if (getTattooApp().isSimpleMethodEnabled() && getTattooApp().isAdvancedMethodEnabled()) {
			String defaultMethod = FirebaseHelper.getFCMString(this, "editing_method", "").trim();
			useSimple = SettingsFragment.isSimpleMode(this) || "simple".equalsIgnoreCase(defaultMethod);
			useAdvanced = SettingsFragment.isAdvancedMode(this) || "advanced".equalsIgnoreCase(defaultMethod);
		} else if (!getTattooApp().isSimpleMethodEnabled()) {
			if (!getTattooApp().isAdvancedMethodEnabled()) {
				throw new RuntimeException("Simple or advanced method must be enabled!");
			} else {
				useSimple = false;
				useAdvanced = true;
			}
		} else {
			useSimple = true;
			useAdvanced = false;
		}

		if (useSimple) {
			simpleMethodChosen = true;
			startSelectedMethod();
		} else if (useAdvanced) {
			simpleMethodChosen = false;
			startSelectedMethod();
		} else {
			showMethodChoiceDialog();
		}
	}

	public BitmapInfo getBaseBitmapInfo() {
		return baseBitmapInfo;
	}

	/**
	 * Without ads consent the GDPR dialog comes first, and users content opens only after
	 * acceptance; rejecting leaves the screen unchanged.
	 */
	protected void openUsersContent(final int startPage) {
		if (!UsageManager.isAdsConsentSet(this)) {
			showGdprDialog(new Runnable() {
				@Override
				public void run() {
					showUsersContent(startPage);
				}
			}, null);
		} else {
			showUsersContent(startPage);
		}
	}

	/**
	 * The count is formatted with the default locale into the second message line.
	 */
	protected void showTattoosDownloadedDialog() {
		int tattoos = UsageManager.getDownloadedTattoosCount(this);

		String msg1 = String.format(Locale.getDefault(), getString(R.string.tattoos_downloaded_dialog_message1), Integer.valueOf(tattoos));
		Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tattoos_downloaded_dialog_title).setMessage(getString(R.string.tattoos_downloaded_dialog_message0) + "\n\n" + msg1).setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				openDialogs.remove(dialogInterface);
			}
		});
		openDialogs.add(dialog);

		try {
			dialog.show();
		} catch (Throwable t) {

		}
	}

	/**
	 * Default hooks for subclasses: the checks report false and the callbacks do nothing until
	 * overridden.
	 */
	protected boolean isFullscreenFbAdEnabled() {
		return false;
	}

	protected boolean isAdEnabledForKey(String key) {
		return false;
	}

	protected void initAdsOnStart() {
	}

	protected boolean handleSaveFailure(SaveImageTask.SaveResult result, Throwable saveException, boolean showResult, EffectFragment.ResultCallback resultCallback) {
		return false;
	}

	protected void onSaveSuccess(SaveImageTask.SaveResult saveResult) {
	}

	public SaveListener getSaveListener() {
		return null;
	}

	public void onTattooApplied(TattooItem tattoo) {
	}

	public void hideFullscreenAd() {
	}

	protected void onBlockManagerReady() {
	}

	public boolean isPurchasedAds() {
		return false;
	}

	protected boolean isAppLovinAdEnabled() {
		return false;
	}

	protected void onPostInit() {
	}

	/**
	 * Result of pickGoogleAccount, delivered from onActivityResult or at once when no picker can
	 * run.
	 */
	public interface AccountPickerCallback {
		void onFailure();

		void onSuccess(String email);
	}

	/**
	 * Each tag is the constant's name, and it serves as both fragment tag and back stack entry
	 * name.
	 */
	public enum FragmentTag {
		MENU, GALLERY, PRO_VERSION, PHOTO_SOURCE, MORE_APPS, EFFECT, RESULT_PHOTO, SHARE, SETTINGS, CREATE_TATTOO, PRO_DIALOG, TATTOO, USERS_CONTENT_GALLERY, USERS_CONTENT_VIEWER, USERS_CONTENT_RANKING, USERS_CONTENT_RANKING_PROFILE, USERS_CONTENT, TATTOO_CHOOSER, GENERATE, EXAMPLE_DIALOG;

		public String getTag() {
			return name();
		}
	}

	protected interface TaskCompleteCallback {
		void onTaskComplete(Loadable task, CachedEntry result);
	}

	/**
	 * Built by requestSaveEffect and run after the permission request. It applies the matrix to
	 * the shared base photo, so that photo must still exist when it runs, then submits the save
	 * with showResult set to the opposite of replace.
	 */
	protected class SavePhotoRunnable implements Runnable {
		private final MainActivity activity;
		private final EffectFragment.ResultCallback callback;
		private final Matrix flattenMatrix;
		private final boolean replace;
		private final EffectFilter effectFilter;
		private final CropType cropType;
		private final SaveListener listener;

		protected SavePhotoRunnable(final MainActivity activity, final Matrix flattenMatrix, final boolean replace, final EffectFragment.ResultCallback callback, EffectFilter effectFilter, CropType cropType, SaveListener listener) {
			this.activity = activity;
			this.flattenMatrix = flattenMatrix;
			this.replace = replace;
			this.callback = callback;
			this.effectFilter = effectFilter;
			this.cropType = cropType;
			this.listener = listener;
		}

		@Override
		public void run() {
			baseBitmapInfo.setMatrix(flattenMatrix);
			SaveImageTask saveImageTask = activity.createSaveTask(effectFilter, cropType, listener);
			TaskCompleteCallback saveCallback = activity.createSaveCallback(!replace, callback);
			activity.runSaveTask(saveImageTask, saveCallback);
		}
	}

	/**
	 * Static so the runnable holds only the given activity; the picked image returns through
	 * REQUEST_IMAGE_PICKER into tattooPhotoUri.
	 */
	protected static class PickIntentRunnable implements Runnable {
		private final MainActivity activity;
		private final Intent intent;

		protected PickIntentRunnable(MainActivity activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			activity.startActivityForResult(intent, REQUEST_IMAGE_PICKER);
		}
	}
}
