/*
 * Base activity that runs the library's startup consent steps and permission requests, Google Play
 * billing, and a fallback ad source of its own. Answers to the startup questions persist in one
 * private preferences file, read through static helpers so other classes can check them without an
 * instance. Billing starts with initBilling; a successful setup restores purchases, which are
 * checked against the app's key, acknowledged and reported to onItemBought before the inventory
 * hooks run. Subclasses fill in the empty hooks with their SKUs, key, onboarding dialog and ad
 * data, and continueStartup sets ads up once per instance.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.util.Inventory;
import com.google.android.material.snackbar.Snackbar;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.rating.SendFeedbackDBTask;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base activity of the library's apps: the startup questions (age and terms, GDPR consent, onboarding), permissions,
 * and Google Play billing. Each answer is kept in the library's SharedPreferences.
 */
public abstract class AppLibraryActivity extends FragmentActivity implements PurchasesUpdatedListener, IAdManager {

	/**
	 * Stored by name under USER_AGE_KEY and turned back with valueOf, so renaming a constant makes
	 * answers stored earlier unreadable.
	 */
	public enum UserAge {
		CHILD, ADULT
	}

	protected static final String TAG = "AppLibraryActivity";
	/**
	 * Every answer lives in this one file under the keys below. A changed name or key reads as
	 * never answered, since the defaults are false or null, so users would be asked again.
	 */
	protected static final String PREFERENCES_NAME = "appLibrary";
	protected static final String USER_AGE_KEY = "userAge";
	protected static final String GDPR_ACCEPTED_KEY = "gdprAccepted";
	protected static final String PERSONALIZED_ADS_KEY = "personalizedAdsAccepted";
	protected static final String COOKIES_ACCEPTED_KEY = "cookiesAccepted";
	protected static final String ONBOARDING_SHOWN_KEY = "onboardingShown";

	/**
	 * These codes key pendingPermissionActions and come back in onRequestPermissionsResult, so
	 * they must differ from each other and from any other request code the activity uses.
	 */
	protected static final int REQUEST_WRITE_PERMISSION = 7301;
	protected static final int REQUEST_NOTIFICATIONS_PERMISSION = 7302;

	/** Countries where GDPR (or its UK and Swiss equivalents) applies: the EEA, the UK and Switzerland. */
	protected static final Set<String> GDPR_COUNTRIES = new HashSet<String>(Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
			"DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI",
			"ES", "SE", "IS", "LI", "NO", "GB", "CH"));

	protected BillingClient billingClient;
	/**
	 * True from a successful billing setup until the service disconnects; launchPurchase and
	 * restorePurchasesAsync refuse to work while it is false.
	 */
	protected boolean billingSupported;
	/**
	 * Set when the consent dialog could not be shown, so callers can tell that consent was skipped
	 * rather than answered.
	 */
	protected boolean umpError;
	/**
	 * Guards continueStartup so setupAds runs at most once per activity instance, even though
	 * startup can be continued from more than one place.
	 */
	protected boolean adsSetUp;
	/**
	 * Null until the first loadAd, then the cached list of own ads that loadAd filtered;
	 * showFullscreenAd picks from it.
	 */
	protected List<DefaultAppData> ownAds;
	/**
	 * Rotation counter for own ads, advanced on every ad shown.
	 */
	protected int nextOwnAd;
	/**
	 * Maps a permission request code to its pair of {onGranted, onDenied}, kept until the answer
	 * arrives.
	 */
	protected SparseArray<Runnable[]> pendingPermissionActions = new SparseArray<Runnable[]>();
	protected OnRateListener rateListener;
	/**
	 * Dialogs opened through showLibraryDialog, so closeDialogs can dismiss them; each one leaves
	 * the list when it is dismissed.
	 */
	protected List<Dialog> libraryDialogs = Collections.synchronizedList(new LinkedList<Dialog>());

	protected static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A recreated activity has had its startup questions answered already.
		if (savedInstanceState != null) {
			continueStartup();
		}
	}

	@Override
	protected void onDestroy() {
		// billingClient is null when initBilling was never called, and then there is no connection
		// to end.
		if (billingClient != null) {
			billingClient.endConnection();
		}
		super.onDestroy();
	}

	// ---- Startup: age and terms, GDPR, consent for ads, onboarding ----

	public static UserAge getUserAge(Context context) {
		String age = getPreferences(context).getString(USER_AGE_KEY, null);
		// Null means the question was never answered, which is what showAgeTermsDialogIfNecessary
		// checks before asking.
		return age != null ? UserAge.valueOf(age) : null;
	}

	public static boolean isUserAdult(Context context) {
		return getUserAge(context) == UserAge.ADULT;
	}

	/**
	 * Asks the user's age, with the terms accepted by answering, unless it is known already.
	 */
	public boolean showAgeTermsDialogIfNecessary() {
		// A false return means nothing was shown, so the caller can go straight to the next
		// startup step. A true return means the answer arrives later through onUserAgeAcquired.
		if (isFinishing() || getUserAge(this) != null) {
			return false;
		}
		// Not cancelable, so the dialog only closes through one of the two age answers.
		new AlertDialog.Builder(this).setTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setMessage("How old are you? By continuing you accept the terms of use and the privacy policy.")
				.setCancelable(false).setPositiveButton("16 or older", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onUserAgeAcquired(UserAge.ADULT);
					}
				}).setNegativeButton("Under 16", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onUserAgeAcquired(UserAge.CHILD);
					}
				}).show();
		return true;
	}

	protected void onUserAgeAcquired(UserAge userAge) {
		// apply writes to disk in the background, but the new value is visible to getUserAge at
		// once.
		getPreferences(this).edit().putString(USER_AGE_KEY, userAge.name()).apply();
	}

	public static boolean isGDPRRequired(Context context) {
		// The country is taken from the SIM first, then from the mobile network, then from the
		// device locale. Example: a SIM country of "de" is upper-cased to "DE" and found in the
		// set.
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephony != null ? telephony.getSimCountryIso() : null;
		if (TextUtils.isEmpty(country) && telephony != null) {
			country = telephony.getNetworkCountryIso();
		}
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		// An empty country from every source is not in the set, so GDPR is then treated as not
		// required.
		return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
	}

	public static boolean isGDPRAccepted(Context context) {
		return getPreferences(context).getBoolean(GDPR_ACCEPTED_KEY, false);
	}

	public static boolean isPersonalizedAdsAccepted(Context context) {
		return getPreferences(context).getBoolean(PERSONALIZED_ADS_KEY, false);
	}

	public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
		getPreferences(context).edit().putBoolean(PERSONALIZED_ADS_KEY, accepted).apply();
	}

	/**
	 * The consent dialog. Either answer accepts GDPR; with the choice offered, the positive answer also accepts
	 * personalized ads and the negative one refuses them, otherwise ads are not personalized.
	 */
	public static AlertDialog createGDPRDialog(final Activity activity, boolean cancelable, final boolean withPersonalizedAdsChoice,
			final Runnable onAccepted, final Runnable onRejected) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
				.setMessage(withPersonalizedAdsChoice ? "We and our partners use data from your device to show ads. May the ads be personalized for you? You can change this in the settings."
						: "We and our partners use data from your device to show ads that are not personalized.")
				.setCancelable(cancelable).setPositiveButton(withPersonalizedAdsChoice ? android.R.string.yes : android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onConsentAnswered(activity, withPersonalizedAdsChoice, onAccepted);
							}
						});
		// Without the choice only the positive button exists, and it stores personalized ads as
		// refused, since withPersonalizedAdsChoice is false there. Cancelling a cancelable dialog
		// stores nothing.
		if (withPersonalizedAdsChoice) {
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onConsentAnswered(activity, false, onRejected);
				}
			});
		}
		return builder.create();
	}

	protected static void onConsentAnswered(Context context, boolean personalizedAds, Runnable then) {
		// Both keys go in one edit, so consent and the personalized-ads choice are always stored
		// together.
		getPreferences(context).edit().putBoolean(GDPR_ACCEPTED_KEY, true).putBoolean(PERSONALIZED_ADS_KEY, personalizedAds).apply();
		if (then != null) {
			then.run();
		}
	}

	public boolean showGDPRDialogIfNecessary() {
		return showGDPRDialogIfNecessary(false);
	}

	/**
	 * Shows the consent dialog where GDPR applies and it was not answered yet, or always when forced. Personalized
	 * ads are offered to adults only. Either answer leads to onGDPRAccepted.
	 */
	public boolean showGDPRDialogIfNecessary(boolean force) {
		// Parsed as isFinishing() || (!force && ...), so force skips the region and answer checks
		// but never shows the dialog on a finishing activity.
		if (isFinishing() || !force && (!isGDPRRequired(this) || isGDPRAccepted(this))) {
			return false;
		}
		Runnable answered = new Runnable() {
			@Override
			public void run() {
				onGDPRAccepted();
			}
		};
		// Both answers run the same runnable, so onGDPRAccepted follows either one. Only an adult
		// is offered personalized ads; a child or an unknown age gets the dialog without the
		// choice.
		createGDPRDialog(this, false, isUserAdult(this), answered, answered).show();
		return true;
	}

	protected void onGDPRAccepted() {
	}

	public static boolean isCookiesRequired(Context context) {
		return isGDPRRequired(context);
	}

	public static boolean isCookiesAccepted(Context context) {
		return getPreferences(context).getBoolean(COOKIES_ACCEPTED_KEY, false);
	}

	public static Dialog createCookiesInfoDialog(final Activity activity) {
		return new AlertDialog.Builder(activity).setMessage("This app uses cookies and similar data stored on your device for ads and statistics.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getPreferences(activity).edit().putBoolean(COOKIES_ACCEPTED_KEY, true).apply();
					}
				}).create();
	}

	/**
	 * Ads may be requested once consent is given, or where none is needed.
	 */
	public static boolean canRequestAds(Context context) {
		// Outside the GDPR region this is true with nothing stored. Inside the region, either
		// answer to the consent dialog counts, since both store GDPR_ACCEPTED_KEY.
		return !isGDPRRequired(context) || isGDPRAccepted(context);
	}

	public boolean hasUMPErrorHappened() {
		return umpError;
	}

	/**
	 * Gathers the consent ads need, if it is missing: the consent dialog, without the personalized-ads choice for a
	 * user under the age of consent. onFinished runs once consent is settled, or at once when nothing is asked.
	 */
	public boolean showUMPConsentDialogIfNecessary(boolean underAgeOfConsent, Runnable onFinished) {
		// When ads can be requested already, onFinished runs synchronously before the false
		// return.
		if (canRequestAds(this)) {
			if (onFinished != null) {
				onFinished.run();
			}
			return false;
		}
		try {
			// The personalized-ads choice is left out for a user under the age of consent. Either
			// answer then runs onFinished after the consent is stored.
			createGDPRDialog(this, false, !underAgeOfConsent, onFinished, onFinished).show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(TAG, "Consent dialog could not be shown", e);
			umpError = true;
			if (onFinished != null) {
				onFinished.run();
			}
			return false;
		}
		return true;
	}

	/**
	 * Shows the onboarding dialog unless it was closed before. Closing it calls onOnboardingDialogClosed(true).
	 */
	public boolean showOnboardingDialogIfNecessary() {
		if (isFinishing() || getPreferences(this).getBoolean(ONBOARDING_SHOWN_KEY, false)) {
			return false;
		}
		OnboardingDialog dialog = createOnboardingDialog();
		// The default createOnboardingDialog returns null; then nothing is shown and nothing is
		// stored, so the check repeats on later calls.
		if (dialog == null) {
			return false;
		}
		// Any dismissal marks onboarding as shown, so the dialog appears at most once per install
		// unless the preferences are cleared.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				onOnboardingDialogClosed(true);
			}
		});
		dialog.show();
		return true;
	}

	public OnboardingDialog createOnboardingDialog() {
		return null;
	}

	public void onOnboardingDialogClosed(boolean closed) {
		// A false argument stores nothing, so the dialog stays due.
		if (closed) {
			getPreferences(this).edit().putBoolean(ONBOARDING_SHOWN_KEY, true).apply();
		}
	}

	/**
	 * Goes on once the startup questions are answered: ads are set up, once.
	 */
	protected void continueStartup() {
		// The flag is set before setupAds so a nested call cannot set ads up twice. While
		// isAdsEnabled is false nothing is flagged, so a later call can still set up ads once it
		// turns true.
		if (!adsSetUp && isAdsEnabled()) {
			adsSetUp = true;
			setupAds();
		}
	}

	protected void completeStartup() {
	}

	protected boolean isAdsEnabled() {
		return true;
	}

	protected void setupAds() {
		// By default the own-ad list is prepared here, so the first showFullscreenAd finds it
		// cached.
		loadAd();
	}

	// ---- Permissions ----

	public String getWritePermission() {
		return Manifest.permission.WRITE_EXTERNAL_STORAGE;
	}

	public boolean isWriteExternalPermissionGranted() {
		return ContextCompat.checkSelfPermission(this, getWritePermission()) == PackageManager.PERMISSION_GRANTED;
	}

	public void requestWriteExternalPermissionOrRun(Runnable onGranted, Runnable onDenied) {
		requestPermissionOrRun(getWritePermission(), REQUEST_WRITE_PERMISSION, onGranted, onDenied);
	}

	/**
	 * Notifications need a permission from API 33 on; before, they are allowed.
	 */
	public void requestNotificationsPermissionOrRun(Runnable onGranted, Runnable onDenied) {
		// Below API 33, onGranted runs synchronously without asking.
		if (Build.VERSION.SDK_INT < 33) {
			run(onGranted);
		} else {
			requestPermissionOrRun(Manifest.permission.POST_NOTIFICATIONS, REQUEST_NOTIFICATIONS_PERMISSION, onGranted, onDenied);
		}
	}

	/**
	 * Runs onGranted at once when the permission is held; otherwise asks for it and runs onGranted or onDenied with
	 * the answer.
	 */
	protected void requestPermissionOrRun(String permission, int requestCode, Runnable onGranted, Runnable onDenied) {
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			run(onGranted);
		} else {
			// A second request with the same code before the answer replaces the earlier pair,
			// whose runnables then never run.
			pendingPermissionActions.put(requestCode, new Runnable[] { onGranted, onDenied });
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Runnable[] actions = pendingPermissionActions.get(requestCode);
		if (actions != null) {
			// Removed before running, so the action may ask again with the same code. Empty
			// grantResults, as from an interrupted request, count as denied.
			pendingPermissionActions.remove(requestCode);
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			run(granted ? actions[0] : actions[1]);
		}
	}

	/**
	 * Tolerates null, so callers can omit either outcome.
	 */
	protected static void run(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}

	/**
	 * Tells why something failed, with a way to the app's settings where the permission can be given.
	 */
	public void showWriteExternalPermissionNeededSnackbar(String text) {
		// The snackbar anchors on the activity's content view, so a content view must be set
		// before this is called.
		Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).setAction("Settings", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
			}
		}).show();
	}

	// ---- Misc ----

	public boolean isOnline() {
		return NetHelper.isOnline(this);
	}

	public void showToastOnUI(final String text) {
		// Posted to the UI thread so that background threads can call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showLibraryDialog(Dialog dialog) {
		libraryDialogs.add(dialog);
		// Replaces any dismiss listener set on the dialog before, which is what keeps
		// libraryDialogs in step with the dialogs still open.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				libraryDialogs.remove(dialogInterface);
			}
		});
		dialog.show();
	}

	/**
	 * Dismisses the dialogs this class opened for an upgrade.
	 */
	protected void closeDialogs() {
		synchronized (libraryDialogs) {
			// Each dismiss runs the listener that removes the dialog from libraryDialogs, so the
			// loop walks a copy. The copy is taken under the list's own lock, as iterating a
			// synchronized list needs.
			for (Dialog dialog : new ArrayList<Dialog>(libraryDialogs)) {
				dialog.dismiss();
			}
		}
	}

	protected void refreshPictureViews() {
	}

	// ---- Rating ----

	public void setOnRateListener(OnRateListener listener) {
		rateListener = listener;
	}

	/**
	 * Opens the rate dialog; the listener last set is told the rating.
	 */
	public void showRateAndFeedbackDialog(String message, String lowRateMessage, int threshold, int maxFeedbackLength, String hideText,
			String rateText, boolean hideCheckbox, RateActivity.FeedbackCallback feedbackCallback) {
		// Passes whichever rate listener is set at the time of this call.
		RateActivity.show(this, message, lowRateMessage, threshold, maxFeedbackLength, hideText, rateText, hideCheckbox, rateListener, feedbackCallback);
	}

	/**
	 * Feedback from the rate dialog goes to the local feedback database, marked with appName.
	 */
	public RateActivity.FeedbackCallback createFeedbackDatabaseCallback(final String appName, final SendFeedbackDBTask.FeedbackSendCallback callback) {
		return new RateActivity.FeedbackCallback() {
			@Override
			public void onFeedback(Context context, int rating, String feedback) {
				// Each feedback starts a new task, with the app name and the rating.
				new SendFeedbackDBTask(context, appName, rating, feedback, callback).execute();
			}
		};
	}

	/**
	 * Opens the app's store page; onNoStore runs when no store can open it.
	 */
	public void rateApp(Runnable onNoStore) {
		if (!RateActivity.rateApp(this)) {
			run(onNoStore);
		}
	}

	/**
	 * Whether the user asked not to see the rate dialog again, or has rated.
	 */
	public boolean isHideFlagSet() {
		return RateActivity.isRateDialogHideFlagSet(this);
	}

	// ---- Billing (Google Play billing client) ----

	protected List<String> getBillingInAppSkus() {
		return new ArrayList<String>();
	}

	protected List<String> getBillingSubsSkus() {
		return new ArrayList<String>();
	}

	/**
	 * The app's base64 RSA public key from Google Play, which signs every purchase.
	 */
	protected String getBillingEncodedPublicKey() {
		return null;
	}

	/**
	 * Whether the results go to the billing-library hook, onInventoryQueried(Map, List), or to the in-app billing v3
	 * one, onInventoryQueried(Inventory). The v3 service is gone from the store, so both are fed by the billing
	 * client.
	 */
	protected boolean isBillingLibEnabled() {
		return true;
	}

	protected boolean isBillingEnabled() {
		// The default SKU lists are empty, so billing counts as enabled only when a subclass lists
		// at least one SKU.
		return !getBillingInAppSkus().isEmpty() || !getBillingSubsSkus().isEmpty();
	}

	protected void initBilling() {
		// The activity itself is the purchase listener, so results of purchase flows arrive in
		// onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				AppLibraryActivity.this.onBillingSetupFinished(result.getResponseCode() == BillingClient.BillingResponseCode.OK);
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A disconnect only clears the flag; purchases and restores are refused until a
				// setup finishes successfully again.
				billingSupported = false;
			}
		});
	}

	protected void onBillingSetupFinished(boolean success) {
		billingSupported = success;
		if (success) {
			// On a successful setup, purchases the store already holds are reported at once,
			// marked as restored.
			restorePurchasesAsync();
		}
	}

	protected void onBillingNotSupported() {
	}

	protected void purchaseItem(String sku) {
		launchPurchase(sku, BillingClient.SkuType.INAPP);
	}

	protected void purchaseSubscription(String sku) {
		launchPurchase(sku, BillingClient.SkuType.SUBS);
	}

	protected void launchPurchase(final String sku, String type) {
		// Without a connected client the subclass hook runs instead, and no query is made.
		if (billingClient == null || !billingSupported) {
			onBillingNotSupported();
			return;
		}
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(sku)).setType(type).build();
		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
				try {
					// Any failed step becomes an exception so that all launch failures reach
					// onLaunchPurchaseException by one path; details.get(0) is the single SKU
					// queried.
					if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
						throw new IllegalStateException("No details of " + sku + ": " + result.getDebugMessage());
					}
					BillingResult launch = billingClient.launchBillingFlow(AppLibraryActivity.this, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
					if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						throw new IllegalStateException("Purchase of " + sku + " not launched: " + launch.getDebugMessage());
					}
				} catch (RuntimeException e) {
					onLaunchPurchaseException(e);
				}
			}
		});
	}

	protected void onLaunchPurchaseException(Throwable e) {
		Log.e(TAG, "Purchase not launched", e);
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase, false);
			}
		} else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			restorePurchasesAsync();
		}
	}

	/**
	 * A purchase counts only when paid and signed with the app's key; it is then acknowledged and each of its SKUs
	 * reported to onItemBought.
	 */
	protected boolean handlePurchase(Purchase purchase, boolean restored) {
		// Pending purchases and purchases whose signature fails are rejected, and the false return
		// keeps them out of the valid list built in onPurchasesRestored.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
			return false;
		}
		// Only a purchase not yet acknowledged is acknowledged. Its items are reported below
		// without waiting for the acknowledgment's answer.
		if (!purchase.isAcknowledged() && billingClient != null) {
			billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
					new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult result) {
						}
					});
		}
		// One purchase can carry several SKUs, and each is reported.
		for (String sku : purchase.getSkus()) {
			onItemBought(sku, restored);
		}
		return true;
	}

	protected boolean isSignatureValid(String signedData, String signature) {
		String key = getBillingEncodedPublicKey();
		// With no key configured, every purchase fails this check.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is base64 of an X.509 public key. The signature is checked as SHA1withRSA
			// over the UTF-8 bytes of the purchase's original JSON. A malformed key or signature
			// ends in the catch as false.
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature not verified", e);
			return false;
		}
	}

	protected void onItemBought(String sku, boolean restored) {
	}

	protected void restorePurchasesAsync() {
		// The default restore also queries the details of the subclass's SKU lists.
		restorePurchasesAsync(true, getBillingInAppSkus(), getBillingSubsSkus());
	}

	/**
	 * Asks the store for all the purchases it holds, of both types, and, with queryDetails, the details of the given
	 * SKUs (null: none of that type). Valid purchases go to onItemBought as restored, then everything to
	 * onInventoryQueried. A failed purchase query reports the purchases as unknown (null), never as none.
	 */
	protected void restorePurchasesAsync(boolean queryDetails, List<String> inAppSkus, List<String> subsSkus) {
		if (billingClient == null || !billingSupported) {
			return;
		}
		final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
		final List<Purchase> purchases = new ArrayList<Purchase>();
		// One-element arrays serve as mutable holders that the listener classes below can capture.
		final boolean[] purchasesKnown = { true };
		final int[] pending = { 0 };
		final Runnable done = new Runnable() {
			@Override
			public void run() {
				// done always runs on the UI thread, so the count drops on one thread only, and
				// the last of the queries reports the results.
				if (--pending[0] == 0) {
					onPurchasesRestored(details, purchasesKnown[0] ? purchases : null);
				}
			}
		};
		String[] types = { BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS };
		List<List<String>> skuLists = Arrays.asList(inAppSkus, subsSkus);
		// One purchase query per type, plus one details query per non-empty list. Example: with
		// queryDetails and both lists non-empty, pending is 2 + 2 = 4. With an empty subscription
		// list it is 3. The count is fixed before any query starts, so an early answer cannot
		// reach zero too soon.
		pending[0] = types.length;
		for (List<String> skus : skuLists) {
			if (queryDetails && skus != null && !skus.isEmpty()) {
				pending[0]++;
			}
		}
		for (int i = 0; i < types.length; i++) {
			final List<String> skus = skuLists.get(i);
			billingClient.queryPurchasesAsync(types[i], new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
					if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						// One failed type marks all purchases unknown, even if the other type
						// succeeded.
						purchasesKnown[0] = false;
					} else {
						purchases.addAll(list);
					}
					runOnUiThread(done);
				}
			});
			if (queryDetails && skus != null && !skus.isEmpty()) {
				billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(types[i]).build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
						if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
							for (SkuDetails skuDetails : list) {
								details.put(skuDetails.getSku(), skuDetails);
							}
						}
						runOnUiThread(done);
					}
				});
			}
		}
	}

	protected void onPurchasesRestored(Map<String, SkuDetails> details, List<Purchase> purchases) {
		List<Purchase> valid = null;
		// Unknown purchases stay null; known ones are filtered to those handlePurchase accepts,
		// which also reports them to onItemBought as restored.
		if (purchases != null) {
			valid = new ArrayList<Purchase>();
			for (Purchase purchase : purchases) {
				if (handlePurchase(purchase, true)) {
					valid.add(purchase);
				}
			}
		}
		if (isBillingLibEnabled()) {
			onInventoryQueried(details, valid);
		} else if (valid != null) {
			try {
				Inventory inventory = new Inventory();
				for (SkuDetails skuDetails : details.values()) {
					inventory.addSkuDetails(new com.android.vending.billing.util.SkuDetails(skuDetails.getOriginalJson()));
				}
				for (Purchase purchase : valid) {
					inventory.addPurchase(new com.android.vending.billing.util.Purchase(purchase.getOriginalJson()));
				}
				onInventoryQueried(inventory);
			} catch (JSONException e) {
				Log.e(TAG, "Store answer not read", e);
			}
		}
	}

	protected void onInventoryQueried(Inventory inventory) {
	}

	protected void onInventoryQueried(Map<String, SkuDetails> details, List<Purchase> purchases) {
	}

	/**
	 * Offers the full version, bought as the given SKU.
	 */
	protected AlertDialog showUpgradeToFullVersionDialog(final String sku) {
		return showUpgradeToFullVersionWithUnlockDialog(sku, true, null, null);
	}

	/**
	 * Offers the full version, bought as sku, and with an unlockSku also the purchase of that one.
	 */
	protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(final String sku, boolean cancelable, final Runnable onCancel,
			final String unlockSku) {
		// The Cancel button only dismisses the dialog. onCancel runs when the dialog is cancelled,
		// as with the back button, and only when it is cancelable.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setMessage("Get the full version?").setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						purchaseItem(sku);
					}
				}).setNegativeButton(android.R.string.cancel, null).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						run(onCancel);
					}
				});
		// The neutral Unlock button is added only when an unlock SKU is given.
		if (!TextUtils.isEmpty(unlockSku)) {
			builder.setNeutralButton("Unlock", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					purchaseItem(unlockSku);
				}
			});
		}
		AlertDialog dialog = builder.create();
		// Opened through showLibraryDialog, so closeDialogs can dismiss it.
		showLibraryDialog(dialog);
		return dialog;
	}

	// ---- Unlock hooks (Batch offers, unlock codes): no SDK for them is served here, so nothing calls them ----

	protected String getBatchKey() {
		return null;
	}

	protected void unlockAllItems() {
	}

	protected void unlockSomeItems(List<Integer> items) {
	}

	protected void onUnlockAllItems() {
	}

	protected void onUnlockSomeItems() {
	}

	protected void onBatchFeatureUnlocked(String featureKey, boolean isOld) {
	}

	protected void onBatchFeatureRestoreNeeded() {
	}

	// ---- The activity as an ad manager: the library's own ads of the maker's apps, shown in a dialog ----

	protected List<DefaultAppData> createDefaultAdsData() {
		return new ArrayList<DefaultAppData>();
	}

	@Override
	public boolean loadAd() {
		// createDefaultAdsData is called once; only WINDOW ads are kept, and the cached list
		// answers every later call.
		if (ownAds == null) {
			ownAds = new ArrayList<DefaultAppData>();
			for (DefaultAppData ad : createDefaultAdsData()) {
				if (ad.adType == AppData.AdType.WINDOW) {
					ownAds.add(ad);
				}
			}
		}
		return !ownAds.isEmpty();
	}

	@Override
	public boolean isAdAvailable() {
		// Calls loadAd, so checking availability also builds the own-ad list on first use.
		return isAdsEnabled() && loadAd() && !isFinishing();
	}

	/**
	 * Shows the next own ad in turn; its button opens the advertised app's page.
	 */
	@Override
	public boolean showFullscreenAd(final AdCallback callback) {
		// callback must not be null, since every path reports to it. A false return always comes
		// with a reason given to the callback.
		if (!isAdsEnabled()) {
			callback.onAdsDisabled(this);
			return false;
		}
		if (!isAdAvailable()) {
			callback.onAdFailedToLoad(this);
			return false;
		}
		// Rotates through the list: with 3 own ads, successive calls show ads 0, 1, 2, then 0
		// again.
		final DefaultAppData ad = ownAds.get(nextOwnAd++ % ownAds.size());
		ImageView image = new ImageView(this);
		image.setAdjustViewBounds(true);
		image.setImageResource(ad.imageResId);
		// The title falls back to the ad's defaultText when its text is empty.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(TextUtils.isEmpty(ad.text) ? ad.defaultText : ad.text).setView(image)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						callback.onAdClicked(AppLibraryActivity.this);
						try {
							// When no app can open the URL, the error is logged, and the click has
							// been reported already.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)));
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "No app opens " + ad.url, e);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		// Runs on every way the dialog closes, including the OK button, so a click is followed by
		// onAdClosed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				callback.onAdClosed(AppLibraryActivity.this);
			}
		});
		dialog.show();
		// Reported after show, so onAdOpened means the dialog is on screen.
		callback.onAdOpened(this);
		return true;
	}

	@Override
	public String getNetworkName() {
		// The network name EventLoggingAdCallback logs for these own ads.
		return "own";
	}
}
