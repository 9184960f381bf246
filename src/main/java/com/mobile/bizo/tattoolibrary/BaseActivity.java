/*
 * Shared base for the library's activities: it decides when the ad SDKs start, turns billing
 * callbacks into locally stored pro and subscription state, and runs Google sign-in. Ad startup is
 * gated in onResume, which polls every second until ads may be requested and then calls
 * initAdsIfNeeded. The static adMobStatus lets only the first activity in the process start the
 * SDKs. Purchase, restore, unlock and inventory callbacks all end in onPurchaseSuccess on the UI
 * thread, which writes the pro flags. The subscription price shown in the pro dialog is resolved
 * in onCreate from several fallbacks and refreshed whenever inventory is queried.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.SkuDetails;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.rating.InAppRatingManager;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base activity with billing, ads and sign-in support.
 */
public abstract class BaseActivity extends AppLibraryActivity implements GoogleApiClient.OnConnectionFailedListener, ProDialogFragment.ProDialogCallback {

    /**
     * Process-wide ad startup state: it moves to INIT_IN_PROGRESS in initAdsIfNeeded and reaches
     * INIT_DONE only in the Mobile Ads completion callback.
     */
    public enum AdmobInitStatus {
        NOT_INITIALIZED,
        INIT_IN_PROGRESS,
        INIT_DONE
    }

    /**
     * Dialog id that onCreateDialog builds; onPurchaseSuccess shows it only for new, non-restored
     * main purchases.
     */
    protected static final int DIALOG_UNLOCK_CONFIRM = 739325;
    /**
     * Request code that onActivityResult matches in order to pass the returned intent to
     * handleSignInResult.
     */
    public static final int REQUEST_SIGN_IN = 132;
    /**
     * Built anew for each sign-in request after the previous client is disposed; it is null after
     * disposeGoogleClient.
     */
    protected GoogleApiClient apiClient;
    /**
     * Becomes true only on a successful sign-in result, and false on a failed result or a
     * connection failure.
     */
    protected boolean signedIn;

    /**
     * Bundle key under which onSaveInstanceState keeps price, so onCreate can restore it before
     * checking stored prefs.
     */
    protected static final String SUBSCRIPTION_PRICE_KEY = "subscriptionPrice";
    /**
     * Static so every activity in the process shares it; this keeps the ad SDKs from being
     * initialized again when another activity resumes.
     */
    public static AdmobInitStatus adMobStatus = AdmobInitStatus.NOT_INITIALIZED;

    /**
     * Subscription price passed to the pro dialog; set by the fallback chain in onCreate and
     * replaced by the store price after an inventory query.
     */
    protected String price;
    protected InAppRatingManager ratingManager;
    /**
     * Per-instance flag, unlike adMobStatus; it is set either by the Mobile Ads callback or by
     * onResume once another activity has finished initialization.
     */
    protected boolean adsInitDone;

    @Override
    public String getWritePermission() {
        // From API 33 the media-specific image permission takes the place of the broad
        // external-storage write permission, so the requested permission depends on the platform
        // level.
        if (Build.VERSION.SDK_INT < 33) {
            return "android.permission.WRITE_EXTERNAL_STORAGE";
        } else {
            return "android.permission.READ_MEDIA_IMAGES";
        }
    }

    @Override
    public void onRestore(ProDialogFragment dialog) {
        restorePurchasesAsync();
    }

    @Override
    public void onManageSubscription(ProDialogFragment dialog) {
        // The subscription id and the package name fill the page's two placeholders; Locale.US
        // keeps the formatting independent of the device locale.
        String url = String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                getTattooApp().getSecondaryTrackingId(), getApplicationInfo().packageName);
        NetHelper.showPage(this, url);
    }

    @Override
    public void onDismissed(ProDialogFragment dialog) {
    }

    @Override
    public void onBuy(ProDialogFragment dialog) {
        // The secondary tracking id serves as the subscription SKU everywhere: in
        // getBillingSubsSkus, onItemBought, both inventory callbacks and restorePurchasesAsync.
        String subscriptionId = getTattooApp().getSecondaryTrackingId();
        purchaseSubscription(subscriptionId);
        getTattooApp().sendEvent("purchaseInit_" + subscriptionId);
    }

    protected void initAdsIfNeeded() {
        // Only the first caller in the process passes this check. Because the status is set before
        // any SDK call, an activity that resumes while initialization is still running does not
        // start it again.
        if (BaseActivity.adMobStatus == AdmobInitStatus.NOT_INITIALIZED) {
            BaseActivity.adMobStatus = AdmobInitStatus.INIT_IN_PROGRESS;

            initAppLovin();
            initUnityAds();
            initExtraAds();
            initMobileAds();
        }
    }

    /**
     * Passes the consent decision to Unity Ads as metadata; consent counts as given unless GDPR
     * applies and has not been accepted. It runs only after Unity initialization completes.
     */
    protected void setMetaDataConsent() {

        Context ctx = getApplicationContext();
        boolean allow;
        if (isGDPRRequired(ctx) && !isGDPRAccepted(ctx)) {
            allow = false;
        } else {
            allow = true;
        }

        MetaData gdprMetaData = new MetaData(this);
        gdprMetaData.set("gdpr.consent", allow);
        gdprMetaData.commit();

        MetaData privacyMetaData = new MetaData(this);
        privacyMetaData.set("privacy.mode", "mixed");
        privacyMetaData.commit();

        MetaData userMetaData = new MetaData(this);
        // Always the inverse of the consent flag; for example, GDPR required and not accepted
        // gives gdpr.consent false and user.nonbehavioral true.
        userMetaData.set("user.nonbehavioral", !allow);
        userMetaData.commit();
    }

    /**
     * Uses the same consent rule as setMetaDataConsent and applies it to AppLovin's user-consent
     * setting.
     */
    protected void setGdprConsent() {
        Context ctx = getApplicationContext();
        boolean allow;
        if (isGDPRRequired(ctx) && !isGDPRAccepted(ctx)) {
            allow = false;
        } else {
            allow = true;
        }

        AppLovinPrivacySettings.setHasUserConsent(allow, ctx);
    }

    /**
     * Initialize unity ads
     */
    protected void initUnityAds() {
        String gameId = getTattooApp().getUnityGameId();
        // With no game id configured Unity Ads is skipped entirely, so onAdsReady is never reached
        // through this path.
        if (!TextUtils.isEmpty(gameId)) {
            UnityAds.initialize(this, gameId, false, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    // Consent metadata is committed before onAdsReady, so subclass code that runs
                    // on readiness does so after consent is set.
                    setMetaDataConsent();
                    onAdsReady();
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Consent is applied right after the SDK initialization call, in the same pass.
     */
    protected void initAppLovin() {
        AppLovinSdk.initializeSdk(this);
        setGdprConsent();
    }

    /**
     * Hook for subclasses to start more ad networks; initAdsIfNeeded calls it after Unity Ads and
     * before Mobile Ads.
     */
    protected void initExtraAds() {

    }

    /**
     * Runs committed fragment transactions at once. Exceptions are logged, not rethrown, so
     * callers such as showProDialogFragment still return their result.
     */
    protected void executePendingTransactions() {
        try {
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            Log.e("MainActivity", "executePendingFragmentTransactions exception", e);
        }
    }

    /**
     * Replaces the view's text with its upper-case form in the default locale; a null view or null
     * text leaves it unchanged.
     */
    protected void toUpperCaseText(TextView text) {
        if (text == null) {
            return;
        }

        String txt = (text != null && text.getText() != null) ? text.getText().toString() : null;
        if (txt != null) {
            text.setText(txt.toUpperCase(Locale.getDefault()));
        }
    }

    /**
     * A null array is ignored, and null elements are handled by toUpperCaseText.
     */
    protected void toUpperCaseAll(TextView... textViews) {
        if (textViews == null) {
            return;
        }

        for (TextView tv : textViews) {
            toUpperCaseText(tv);
        }
    }

    protected LoggerSP getLogger() {
        return getTattooApp().getLogger();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLogger().log(getClass().getSimpleName() + " onCreate");

        if (isBillingEnabled()) {
            initBilling();
        }

        // Price fallback: a price already held wins, then saved state, then the price stored by
        // the last inventory query, then the app default. For example, on a first launch with no
        // saved state and nothing stored, the default subscription price is used.
        if (TextUtils.isEmpty(price)) {
            String p = null;
            if (savedInstanceState != null) {
                p = savedInstanceState.getString(SUBSCRIPTION_PRICE_KEY);
            }

            if (TextUtils.isEmpty(p)) {
                p = UsageManager.getSubscriptionPrice(this);
            }

            if (TextUtils.isEmpty(p)) {
                // default starting price
                p = getTattooApp().getDefaultSubscriptionPrice();
            }
            price = p;
        }

        // The rating manager is created fresh on every onCreate and prepared in the background.
        ratingManager = new InAppRatingManager();
        ratingManager.prepareAsync(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SUBSCRIPTION_PRICE_KEY, price);
    }

    @Override
    protected void onStart() {
        getLogger().log(getClass().getSimpleName() + " onStart");

        // Purchases are restored on every start once billing is known to be supported, so the
        // local pro state keeps following the store; super.onStart runs afterwards.
        if (isBillingEnabled() && billingSupported) {
            restorePurchasesAsync();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        getLogger().log(getClass().getSimpleName() + " onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getLogger().log(getClass().getSimpleName() + " onDestroy");
        // Stops the ad consent polling started in onResume.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        getLogger().log(getClass().getSimpleName() + " onBackPressed");

        super.onBackPressed();
    }

    /**
     * Builds the Google API client for sign-in
     */
    protected void buildGoogleClient(String accountName) {
        // Requests profile and email; a non-empty account name preselects that account, while null
        // or empty leaves the choice to the user.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestProfile().requestEmail();

        if (accountName != null && accountName.length() > 0) {
            builder.setAccountName(accountName);
        }

        // enableAutoManage ties the connection to this activity's lifecycle and sends failures to
        // onConnectionFailed. disposeGoogleClient calls stopAutoManage before a new client is
        // built for the same activity.
        apiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, builder.build()).build();
    }

    protected void initMobileAds() {
        // On completion the shared status becomes INIT_DONE and this instance is marked as
        // started, whatever the state of the individual adapters.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                adMobStatus = AdmobInitStatus.INIT_DONE;
                startAdsOnce();
            }
        });
    }

    /**
     * Calls setAdsInitDone only while adsInitDone is still false.
     */
    protected void startAdsOnce() {
        if (!adsInitDone) {
            setAdsInitDone();
        }
    }

    /**
     * Hook for subclasses, called after Unity Ads initializes and its consent metadata is
     * committed.
     */
    protected void onAdsReady() {

    }

    /**
     * Connection failed
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("test", "g+ connection failed with result=" + result);
        // A failed connection clears the signed-in state even if an earlier sign-in succeeded.
        signedIn = false;
    }

    /**
     * Google Auth result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only sign-in results are read here; every result, sign-in included, is still passed on
        // to super.
        if (requestCode == REQUEST_SIGN_IN) {
            handleSignInResult(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSignInResult(Intent intent) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        Log.d("test", "handleSignInResult:" + result.isSuccess());

        // signedIn mirrors only the latest result, so a failed retry clears an earlier success.
        if (result.isSuccess()) {
            signedIn = true;
        } else {
            signedIn = false;
        }
    }

    /**
     * Does nothing when no client exists. Otherwise it disconnects, releases auto-management and
     * clears the field so buildGoogleClient can install a new client.
     */
    protected void disposeGoogleClient() {
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient.stopAutoManage(this);
            apiClient = null;
        }
    }

    @Override
    protected void onBillingNotSupported() {
        showToastOnUI(getString(R.string.billing_notSupported));
    }

    /**
     * Returns the Google sign-in intent for the given account
     */
    public Intent getSignInIntent(String accountName) {
        // Builds a fresh client for the account and returns its sign-in intent without starting
        // it. onActivityResult handles the result only if the caller starts the intent with
        // REQUEST_SIGN_IN.
        disposeGoogleClient();
        buildGoogleClient(accountName);
        return Auth.GoogleSignInApi.getSignInIntent(apiClient);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Sign in user
     */
    public void signIn(String accountName) {
        // Does the same as getSignInIntent but starts the intent itself, with the request code
        // onActivityResult expects.
        disposeGoogleClient();
        buildGoogleClient(accountName);

        Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    @Override
    protected List<String> getBillingInAppSkus() {
        // The set drops a duplicate when the promo-or-pro name equals the promotion SKU, so two
        // identical names give a one-element list; empty names are skipped, so the list may be
        // empty.
        HashSet<String> skus = new HashSet<>();

        String sku = getTattooApp().getPromoOrProName(false);

        if (!TextUtils.isEmpty(sku)) {
            skus.add(sku);
        }

        PromotionData promotionData = getTattooApp().getPromotionData();
        if (promotionData != null && !TextUtils.isEmpty(promotionData.getSku())) {
            skus.add(promotionData.getSku());
        }

        return new ArrayList<>(skus);
    }

    @Override
    protected boolean isBillingLibEnabled() {
        // Whether the billing library is on follows the app's interstitial setting.
        return getTattooApp().isInterstitialEnabled();
    }

    protected boolean isPurchasedLocally() {
        return AppConsts.isProVersion(getApplicationContext());
    }

    /**
     * True only when billing is enabled and the pro flag is not already stored locally.
     */
    protected boolean shouldUseBilling() {
        return isBillingEnabled() && !isPurchasedLocally();
    }

    @Override
    protected List<String> getBillingSubsSkus() {
        // Holds at most one SKU, the subscription id, and is empty when none is configured.
        ArrayList<String> subsItems = new ArrayList<>();

        String subs = getTattooApp().getSecondaryTrackingId();
        if (!TextUtils.isEmpty(subs)) {
            subsItems.add(subs);
        }

        return subsItems;
    }

    protected void purchaseDefaultItem() {
        String sku = getTattooApp().getProFeatureName();
        purchaseItem(sku);
    }

    @Override
    protected void onItemBought(String sku, boolean restored) {
        // A SKU may match the pro feature, the subscription, both or neither, and each match
        // notifies on its own. A subscription records its subscribed and bought flags before
        // notifying with withSubscription true.
        if (sku.equals(getTattooApp().getProFeatureName())) {
            notifyPurchaseOnUiThread(true, restored, false);
        }

        if (sku.equals(getTattooApp().getSecondaryTrackingId())) {
            UsageManager.setSubscribed(this, true);
            UsageManager.setSubscriptionBought(this, true);
            notifyPurchaseOnUiThread(true, restored, true);
        }

        // The purchase event is sent for any new purchase, even one that matched neither known
        // SKU.
        if (!restored) {
            getTattooApp().sendEvent("purchased_" + sku);
        }
    }

    @Override
    protected void onInventoryQueried(final Inventory inventory) {
        // The work runs on the UI thread because it changes price, which the pro dialog reads, and
        // may trigger purchase notifications.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update price for subscription
                String key = getTattooApp().getSecondaryTrackingId();
                if (!TextUtils.isEmpty(key)) {
                    // The store's localized price replaces the current one and is persisted, which
                    // makes it the stored value onCreate falls back to later.
                    SkuDetails details = inventory.getSkuDetails(key);
                    if (details != null) {
                        price = details.getPrice();
                        UsageManager.setSubscriptionPrice(getApplicationContext(), price);
                    }
                }

                // pro version is stored locally, but there are no purchases at all
                if (AppConsts.isProVersion(BaseActivity.this) && inventory.getAllPurchases().isEmpty()) {
                    AppConsts.setProVersionPrefs(BaseActivity.this, false);
                    UsageManager.setSubscribed(BaseActivity.this, false);

                    // double check
                    if (!AppConsts.isProVersion(BaseActivity.this)) {
                        notifyPurchaseOnUiThread(false, false, true);
                    }
                }
            }
        });
    }

    @Override
    protected void onInventoryQueried(final Map<String, com.android.billingclient.api.SkuDetails> inAppDetails,
            final List<com.android.billingclient.api.Purchase> purchases) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update price for subscription
                String key = getTattooApp().getSecondaryTrackingId();
                if (!TextUtils.isEmpty(key)) {
                    com.android.billingclient.api.SkuDetails details = inAppDetails.get(key);
                    if (details != null) {
                        price = details.getPrice();
                        UsageManager.setSubscriptionPrice(getApplicationContext(), price);
                    }
                }

                // pro version is stored locally, but there are no purchases at all
                if (AppConsts.isProVersion(BaseActivity.this) && purchases != null && purchases.isEmpty()) {
                    AppConsts.setProVersionPrefs(BaseActivity.this, false);
                    UsageManager.setSubscribed(BaseActivity.this, false);

                    // double check
                    if (!AppConsts.isProVersion(BaseActivity.this)) {
                        notifyPurchaseOnUiThread(false, false, true);
                    }
                }
            }
        });
    }

    @Override
    protected void onLaunchPurchaseException(Throwable e) {
        showToastOnUI(getString(R.string.billing_launch_purchase_error));
    }

    /**
     * Posts onPurchaseSuccess to the UI thread even when called from it, so the handling always
     * runs after the current message.
     */
    private void notifyPurchaseOnUiThread(final boolean main, final boolean restored, final boolean withSubscription) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPurchaseSuccess(main, restored, withSubscription);
            }
        });
    }

    @Override
    protected void unlockAllItems() {
        // Unlocking everything counts as a new main, non-subscription purchase, so pro is set and
        // the confirmation dialog appears.
        notifyPurchaseOnUiThread(true, false, false);
    }

    @Override
    protected void unlockSomeItems(List<Integer> items) {
    }

    @Override
    protected void onUnlockAllItems() {
    }

    @Override
    protected void onUnlockSomeItems() {
    }

    @Override
    protected void onBatchFeatureUnlocked(String featureKey, boolean isOld) {
        // Only the full-version feature key counts; isOld is passed as restored, so an old unlock
        // sets pro without the confirmation dialog.
        if (getTattooApp().getFullVersionId().equals(featureKey)) {
            notifyPurchaseOnUiThread(true, isOld, false);
        }
    }

    /**
     * The default restore handling passes restored as false, so the confirmation dialog is shown
     * as if the purchase were new.
     */
    @Override
    protected void onBatchFeatureRestoreNeeded() {
        // default functionality
        notifyPurchaseOnUiThread(true, false, false);
    }

    protected void onPurchaseSuccess(boolean main, boolean restored, boolean subscription) {
        // The subscription path writes main into the pro pref and can therefore revoke pro, while
        // the other path can only set it to true. For example, a restored subscription gives
        // (true, true, true): pro is stored and no dialog is shown.
        if (subscription) {
            AppConsts.setProVersionPrefs(this, main);
        } else {
            AppConsts.setProVersion(this, true);
        }

        if (!restored && main) {
            try {
                // If the dialog cannot be shown, a long toast with the same confirmation text is
                // shown instead.
                showDialog(DIALOG_UNLOCK_CONFIRM);
            } catch (Throwable e) {
                Log.e("BaseActivity", "Showing unlock confirmation dialog has failed", e);
                Toast.makeText(this, R.string.unlock_confirmation, Toast.LENGTH_LONG).show();
            }
        }

        getLogger().log("onSuccessfulPurchase");
    }

    @Override
    protected List<DefaultAppData> createDefaultAdsData() {
        // Fallback promotional entries with ids 0 to 2, all pointing to the same store listing:
        // one text ad, one full banner and one banner with text.
        List<DefaultAppData> result = new ArrayList<DefaultAppData>();

        DefaultAppData ad1 = new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.games.bizo.TattooStudio", R.drawable.ad_tattoostudio);
        ad1.setDefaultText("Tattoo Studio Simulator");
        result.add(ad1);

        DefaultAppData ad2 = new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=com.games.bizo.TattooStudio", R.drawable.banner_tattoostudio);
        ad2.setAdType(AppData.AdType.BANNERFULL);
        result.add(ad2);

        DefaultAppData ad3 = new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.games.bizo.TattooStudio", R.drawable.banner_tattoostudio);
        ad3.setDefaultText("Tattoo Studio: Ink Drawing");
        ad3.setAdType(AppData.AdType.BANNERTEXT);
        result.add(ad3);

        return result;
    }

    @Override
    protected String getBatchKey() {
        return getTattooApp().getFlavorName();
    }

    @Override
    protected String getBillingEncodedPublicKey() {
        return getTattooApp().getAppVersionName();
    }

    protected ProDialogFragment showProDialog(boolean privacy) {
        // Uses autoBack false for this shortcut.
        return showProDialogFragment(privacy, false);
    }

    /**
     * Show dialog fragment for PRO version
     */
    protected ProDialogFragment showProDialogFragment(boolean privacyPolicy, boolean autoBack) {
        // The dialog is built from the app's info lines, free and pro feature lists, and the
        // current price field.
        String[] infos = getTattooApp().getProWindowInfo();
        String[] featuresFree = getTattooApp().getProV2FeatureFree();
        String[] featuresPro = getTattooApp().getProWindowFeatures();
        ProDialogFragment dialog = getTattooApp().createProDialog(infos, featuresFree, featuresPro, true, price);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the dialog be added even after state has been saved, and
        // executePendingTransactions adds it at once, before the fragment is returned.
        transaction.add(dialog, MainActivity.FragmentTag.PRO_DIALOG.getTag());
        transaction.commitAllowingStateLoss();

        executePendingTransactions();

        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Only the unlock confirmation id is handled here; any other id goes to the superclass.
        if (id == DIALOG_UNLOCK_CONFIRM) {
            return new AlertDialog.Builder(this).setTitle(R.string.unlock_confirmation_dialog_title).setMessage(R.string.unlock_confirmation).setPositiveButton(android.R.string.ok, null).create();
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    /**
     * Applies the app's text style to the view
     */
    protected boolean styleView(TextView view) {
        return getTextStyler().applyTo(view);
    }

    /**
     * Skips a null array and null elements; the boolean that each styleView call returns is
     * dropped.
     */
    protected void styleViews(TextView... views) {
        if (views != null) {
            for (TextView v : views) {
                if (v != null) {
                    styleView(v);
                }
            }
        }
    }

    /**
     * Get font styler
     */
    protected LocaleTypeface getTextStyler() {
        return getTattooApp().getFontManager();
    }

    /**
     * Get main application instance
     */
    protected TattooLibraryApp getTattooApp() {
        // The cast assumes the application class is TattooLibraryApp; any other application class
        // makes this throw ClassCastException.
        return (TattooLibraryApp) getApplication();
    }

    @Override
    protected void restorePurchasesAsync() {
        String key = getTattooApp().getSecondaryTrackingId();
        // With a subscription id configured, the restore call passes only that SKU; without one,
        // the superclass default restore runs.
        if (!TextUtils.isEmpty(key)) {
            restorePurchasesAsync(true, null, Arrays.asList(key));
        } else {
            super.restorePurchasesAsync();
        }
    }

    /**
     * Override point; startAdsOnce and onResume call it only while the flag is still false.
     */
    protected void setAdsInitDone() {
        this.adsInitDone = true;
    }

    /**
     * Created on the first onResume and reused afterwards; onDestroy empties its queue.
     */
    protected Handler handler;

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts once per instance. The runnable re-posts itself every second until ads
        // may be requested or a UMP error is reported, then calls initAdsIfNeeded. For example,
        // consent given at 2.5 s is picked up on the 3 s tick.
        if (handler == null) {
            handler = new Handler();
            final Runnable initAdsWhenAllowed = new Runnable() {
                @Override
                public void run() {
                    if (canRequestAds(BaseActivity.this) || hasUMPErrorHappened()) {
                        initAdsIfNeeded();
                        return;
                    } else {
                        handler.postDelayed(this, 1_000); // wait until ads may be requested
                    }
                }
            };
            handler.postDelayed(initAdsWhenAllowed, 1_000);
        }

        // When another activity has already completed Mobile Ads initialization, this instance
        // never gets the completion callback, so resume marks its ads as started here.
        if (BaseActivity.adMobStatus == AdmobInitStatus.INIT_DONE) {
            if (!adsInitDone) {
                setAdsInitDone();
            }
        }
    }
}
