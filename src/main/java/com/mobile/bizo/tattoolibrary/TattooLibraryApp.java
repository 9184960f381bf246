/*
 * Holds the app-wide settings and the shared objects, which are created lazily. Every getter reads
 * SETTINGS_PREFS through setting, flag or serverUrl on each call, so a changed preference shows at
 * the next call, except in objects already built from it, such as the extra tattoos' config
 * manager and the font manager. Shared objects are built on first use by synchronized getters and
 * kept for the process. The create methods are the points where a subclass can swap an
 * implementation.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.work.Configuration;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.tattoolibrary.social.UsersContentDb;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The application: the app's settings, and the objects its screens and workers share.
 *
 * Every value is a setting in the SharedPreferences file SETTINGS_PREFS, read under the key named
 * beside it, with the default given here: ad ids, keys and SKUs are placeholders, the servers are
 * this machine's stand-in servers (http://127.0.0.1 at the ports "serverPort" and, for the users'
 * content, "usersContentServerPort"), and each feature flag defaults to the feature being on.
 * Several getters serve a use other than their name says; their comment tells the use.
 */
public class TattooLibraryApp extends AppLibraryApp implements Configuration.Provider {

	/**
	 * Name of the preferences file from which every setting and flag is read.
	 */
	public static final String SETTINGS_PREFS = "app_settings";
	/**
	 * Port used when "serverPort" holds no value; the next constant plays the same role for
	 * "usersContentServerPort".
	 */
	public static final int DEFAULT_SERVER_PORT = 8765;
	public static final int DEFAULT_USERS_CONTENT_SERVER_PORT = 8766;

	/**
	 * Each field is null until its synchronized getter first runs, and is kept after that; going
	 * through the getters makes creation happen once even across threads.
	 */
	protected PicturesManager picturesManager;
	protected UsersContentDb usersContentDb;
	protected ThumbnailLoader thumbnailLoader;
	protected PictureDownloadQueue downloadQueue;
	protected ContentHelper contentHelper;
	protected TattooConfigManager extraTattoosConfig;
	protected ConfigDataManager usersConfig;
	protected LoggerSP logger;
	protected LocaleTypeface fontManager;

	/**
	 * WorkManager's configuration, for starting it on first use where no start-up provider has
	 * started it (the Robolectric host creates none). The work runs in the app's one process.
	 */
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
	}

	public SharedPreferences getSettings() {
		// Opened by name on each call; Android returns the same SharedPreferences instance for a
		// given name within the process.
		return getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
	}

	protected String setting(String key, String defaultValue) {
		// A value of another type stored under the key throws ClassCastException instead of giving
		// the default; the same holds for flag and serverUrl.
		return getSettings().getString(key, defaultValue);
	}

	protected boolean flag(String key, boolean defaultValue) {
		return getSettings().getBoolean(key, defaultValue);
	}

	protected String serverUrl(String portKey, int defaultPort, String path) {
		// The port comes from the int key, or defaultPort when it is absent, and the path is
		// appended as is, so it must start with "/": port 8765 and "/privacy.html" give a result
		// ending in ":8765/privacy.html".
		return "http://127.0.0.1:" + getSettings().getInt(portKey, defaultPort) + path;
	}

	// Factories

	public Intent createMainActivityIntent() {
		return new Intent(this, MainActivity.class);
	}

	/**
	 * The second version of the pro window, unless the setting "proV2Dialog" is off.
	 */
	public ProDialogFragment createProDialog(String[] infos, String[] featuresFree, String[] featuresPro, boolean hideRestore, String price) {
		// Only ProV2DialogFragment receives the free and pro feature lists; the older dialog gets
		// only the infos, hideRestore and price.
		if (flag("proV2Dialog", true)) {
			return new ProV2DialogFragment(infos, featuresFree, featuresPro, hideRestore, price);
		}
		return new ProDialogFragment(infos, hideRestore, price);
	}

	public RenderScriptFilter createRenderScriptFilter(Activity activity, Bitmap source, Bitmap mask) {
		// The mask is the bitmap that ThresholdFilter fills with its black-and-transparent result.
		return new ThresholdFilter(activity, source, mask);
	}

	public ContentHelper createContentHelper() {
		// Called only by getContentHelper, which caches the result.
		return new ExtraTattoosContentHelper();
	}

	// Shared objects

	public synchronized PicturesManager getPicturesManager() {
		if (picturesManager == null) {
			picturesManager = new PicturesManager(this);
		}
		return picturesManager;
	}

	public synchronized UsersContentDb getUsersContentDb() {
		if (usersContentDb == null) {
			usersContentDb = new UsersContentDb(this);
			try {
				// Runs only when the database object is created. An IOException is logged, but the
				// object is still cached and returned, and the upgrade is not attempted again in
				// this process.
				usersContentDb.upgradeDatabaseIfNeeded();
			} catch (IOException e) {
				Log.e("TattooLibraryApp", "Users' content database could not be installed", e);
			}
		}
		return usersContentDb;
	}

	public UsersContentDb getUsersContentDatabase() {
		// Returns the same object as getUsersContentDb.
		return getUsersContentDb();
	}

	public void loadLocalUsersContentPhotos(List<UsersContentPhoto> photos) {
		// Fills the caller's list through the shared database, which is created and upgraded first
		// if needed.
		getUsersContentDb().loadPhotos(false, false, photos);
	}

	public synchronized ThumbnailLoader getThumbnailLoader() {
		if (thumbnailLoader == null) {
			thumbnailLoader = new ThumbnailLoader(this);
		}
		return thumbnailLoader;
	}

	public synchronized PictureDownloadQueue getDownloadQueue() {
		if (downloadQueue == null) {
			downloadQueue = new PictureDownloadQueue(this);
		}
		return downloadQueue;
	}

	public synchronized ContentHelper getContentHelper() {
		if (contentHelper == null) {
			contentHelper = createContentHelper();
		}
		return contentHelper;
	}

	/**
	 * The extra tattoos' config lists ("extraTattoosConfigUrl", or "extraTattoosTestConfigUrl" in
	 * test mode); each row's picture ("gfx") is downloaded into filesDir/extraTattoos.
	 */
	public synchronized TattooConfigManager getExtraTattoosConfig() {
		if (extraTattoosConfig == null) {
			// The mode is read only when the manager is built; switching test mode has no effect
			// until resetExtraTattoosConfig clears the cached manager.
			String url = UsageManager.isTestModeEnabled(this)
					? setting("extraTattoosTestConfigUrl", serverUrl("serverPort", DEFAULT_SERVER_PORT, "/extratattoos/config_test.json"))
					: setting("extraTattoosConfigUrl", serverUrl("serverPort", DEFAULT_SERVER_PORT, "/extratattoos/config.json"));
			extraTattoosConfig = new TattooConfigManager(this, new String[] { url }, "extraTattoosConfig");
			extraTattoosConfig.addAdditionalDownloadConfiguration(new ConfigDataManager.AdditionalDataDownloadConfiguration(
					ExtraTattoosContentHelper.GFX_KEY, new File(getFilesDir(), "extraTattoos")));
		}
		return extraTattoosConfig;
	}

	public TattooConfigManager getConfigManager() {
		// Returns the same object as getExtraTattoosConfig.
		return getExtraTattoosConfig();
	}

	/**
	 * The next call makes a new config manager, for the lists of the current mode.
	 */
	public synchronized void resetExtraTattoosConfig() {
		// Only drops the reference, so code that already holds the old manager keeps using it.
		extraTattoosConfig = null;
	}

	/**
	 * The users' content sync has no config lists: the manager only keeps its download state.
	 */
	public synchronized ConfigDataManager getUsersConfig() {
		if (usersConfig == null) {
			usersConfig = new ConfigDataManager(this, new String[0], "usersContentConfig");
		}
		return usersConfig;
	}

	public synchronized LoggerSP getLogger() {
		if (logger == null) {
			logger = new LoggerSP(this, "appLog", 100);
		}
		return logger;
	}

	public synchronized LocaleTypeface getFontManager() {
		if (fontManager == null) {
			// Read once: the family and the language list are fixed for the process after the
			// first call, and split(",") does not trim, so "en, de" yields " de".
			fontManager = new LocaleTypeface(Typeface.create(setting("fontFamily", "sans-serif-condensed"), Typeface.NORMAL),
					setting("fontLanguages", "en,de,es,fr,it,pl,pt").split(","));
		}
		return fontManager;
	}

	public Bitmap.CompressFormat getThumbnailFormat() {
		// valueOf needs an exact enum constant name such as "JPEG", "PNG" or "WEBP"; any other
		// stored text, including "jpeg" in lower case, throws IllegalArgumentException.
		return Bitmap.CompressFormat.valueOf(setting("thumbnailFormat", "JPEG"));
	}

	// Events

	public void sendEvent(String event) {
		// The event is logged with no parameters.
		FirebaseAnalytics.getInstance(this).logEvent(event, (Bundle) null);
	}

	public void reportException(Throwable t, Map<String, String> customData) {
		// Writes the throwable to Log.e with customData's text appended, then passes it to the
		// shared LoggerSP, which getLogger creates if needed.
		Log.e("TattooLibraryApp", "Reported exception, data=" + customData, t);
		getLogger().log(t);
	}

	// Ad units

	public String getAdmobBannerId() {
		// Each ad getter reads its own key on every call; getUnityPlacementId and
		// getUnityRewardedId share a default value but read different keys.
		return setting("admobBannerId", "admob-banner-placeholder");
	}

	/**
	 * A banner unit id (the result screen's first banner).
	 */
	public String getAdmobInterstitialId() {
		return setting("admobInterstitialId", "admob-result-banner-placeholder");
	}

	public String getAdmobRewardedId() {
		return setting("admobRewardedId", "admob-rewarded-placeholder");
	}

	public String getAdmobRewardedUnitId() {
		return setting("admobRewardedUnitId", "admob-rewarded-unlock-placeholder");
	}

	public String getBannerAdId() {
		return setting("bannerAdId", "banner-placeholder");
	}

	public String getBannerAdUnitId() {
		return setting("bannerAdUnitId", "banner-unit-placeholder");
	}

	public String getFallbackAdId() {
		return setting("fallbackAdId", "fallback-banner-placeholder");
	}

	public String getFallbackBannerAdId() {
		return setting("fallbackBannerAdId", "fallback-banner-unit-placeholder");
	}

	public String getBlockAdUnitId() {
		return setting("blockAdUnitId", "block-unit-placeholder");
	}

	public String getBlockConfigId() {
		return setting("blockConfigId", "block-config-placeholder");
	}

	public String getExitAdUnitId() {
		return setting("exitAdUnitId", "exit-rectangle-placeholder");
	}

	public String getMenuFbAdId() {
		return setting("menuFbAdId", "fb-menu-placeholder");
	}

	public String getMenuAdmobAdId() {
		return setting("menuAdmobAdId", "admob-menu-placeholder");
	}

	public String getMenuUnityAdId() {
		return setting("menuUnityAdId", "unity-menu-placeholder");
	}

	public String getSaveFbAdId() {
		return setting("saveFbAdId", "fb-save-placeholder");
	}

	public String getSaveAdmobAdId() {
		return setting("saveAdmobAdId", "admob-save-placeholder");
	}

	public String getSaveUnityAdId() {
		return setting("saveUnityAdId", "unity-save-placeholder");
	}

	public String getGalleryFbAdId() {
		return setting("galleryFbAdId", "fb-gallery-placeholder");
	}

	public String getGalleryAdmobAdId() {
		return setting("galleryAdmobAdId", "admob-gallery-placeholder");
	}

	public String getGalleryUnityAdId() {
		return setting("galleryUnityAdId", "unity-gallery-placeholder");
	}

	public String getUsersContentFbAdId() {
		return setting("usersContentFbAdId", "fb-userscontent-placeholder");
	}

	public String getUsersContentAdmobAdId() {
		return setting("usersContentAdmobAdId", "admob-userscontent-placeholder");
	}

	public String getUsersContentUnityAdId() {
		return setting("usersContentUnityAdId", "unity-userscontent-placeholder");
	}

	public String getUnityGameId() {
		return setting("unityGameId", "unity-game-placeholder");
	}

	public String getUnityPlacementId() {
		return setting("unityPlacementId", "unity-rewarded-placeholder");
	}

	/**
	 * The Unity rewarded placement id.
	 */
	public String getUnityRewardedId() {
		return setting("unityRewardedId", "unity-rewarded-placeholder");
	}

	/**
	 * The users' content screen's banner unit id.
	 */
	public String getUsersContentBannerId() {
		return setting("usersContentBannerId", "userscontent-banner-placeholder");
	}

	/**
	 * The users' content screen's fallback banner unit id.
	 */
	public String getUsersContentFallbackBannerId() {
		return setting("usersContentFallbackBannerId", "userscontent-fallback-banner-placeholder");
	}

	/**
	 * The share dialog's medium rectangle unit id.
	 */
	public String getShareRectangleId() {
		return setting("shareRectangleId", "share-rectangle-placeholder");
	}

	/**
	 * The share dialog's ad unit id when there is no medium rectangle.
	 */
	public String getShareAdId() {
		return setting("shareAdId", "share-ad-placeholder");
	}

	public String getPollfishKey() {
		return setting("pollfishKey", "pollfish-key-placeholder");
	}

	// Billing and pro

	/**
	 * The pro in-app SKU.
	 */
	public String getProFeatureName() {
		return setting("proSku", "pro_version_placeholder");
	}

	/**
	 * The promotion's SKU when asked for and there is one, else the pro SKU.
	 */
	public String getPromoOrProName(boolean promotion) {
		PromotionData promotionData = getPromotionData();
		// With promotions on and promotion true, the promotion SKU is returned; with promotion
		// false, or with "promotionSetting" off so that getPromotionData is null, the pro SKU is
		// returned.
		return promotion && promotionData != null ? promotionData.getSku() : getProFeatureName();
	}

	public PromotionData getPromotionData() {
		// A new PromotionData is built on each call.
		return isPromotionEnabled() ? new PromotionData(setting("promotionSku", "pro_promotion_placeholder")) : null;
	}

	/**
	 * The subscription SKU.
	 */
	public String getSecondaryTrackingId() {
		return setting("subscriptionSku", "pro_subscription_placeholder");
	}

	/**
	 * The batch feature key of the full version.
	 */
	public String getFullVersionId() {
		return setting("fullVersionFeatureKey", "full_version_placeholder");
	}

	public String getFullVersionName() {
		// Without a "fullVersionName" value this falls back to the pro SKU, which itself comes
		// from "proSku" when set.
		return setting("fullVersionName", getProFeatureName());
	}

	public String getUnlockProductId() {
		return setting("unlockProductId", "unlock_all_placeholder");
	}

	/**
	 * The batch key.
	 */
	public String getFlavorName() {
		return setting("batchKey", "batch-key-placeholder");
	}

	/**
	 * The billing public key (base64).
	 */
	public String getAppVersionName() {
		return setting("billingPublicKey", "billing-public-key-placeholder");
	}

	/**
	 * The subscription price shown until the store tells it.
	 */
	public String getDefaultSubscriptionPrice() {
		return setting("defaultSubscriptionPrice", "$4.99");
	}

	public String[] getProWindowInfo() {
		// These three come from string-array resources, not from the settings file.
		return getResources().getStringArray(R.array.pro_window_info);
	}

	public String[] getProV2FeatureFree() {
		return getResources().getStringArray(R.array.pro_features_free);
	}

	public String[] getProWindowFeatures() {
		return getResources().getStringArray(R.array.pro_features_pro);
	}

	public int getMaxFreeUnlocks() {
		// A value stored under another type throws ClassCastException rather than giving the
		// default of 3.
		return getSettings().getInt("maxFreeUnlocks", 3);
	}

	// Servers and addresses

	/**
	 * The users' content server.
	 */
	public String getUsersContentServerUrl() {
		// With no stored URL, the default is built from "usersContentServerPort" (default 8766)
		// and the path "/userscontent".
		return setting("usersContentServerUrl", serverUrl("usersContentServerPort", DEFAULT_USERS_CONTENT_SERVER_PORT, "/userscontent"));
	}

	public String getPrivacyPolicyUrl() {
		// The privacy and more-apps defaults share "serverPort" with the extra tattoos' config
		// lists.
		return setting("privacyPolicyUrl", serverUrl("serverPort", DEFAULT_SERVER_PORT, "/privacy.html"));
	}

	@Override
	public String getMoreAppsUrl() {
		return setting("moreAppsUrl", serverUrl("serverPort", DEFAULT_SERVER_PORT, "/more_apps.json"));
	}

	public String getFeedbackEmail() {
		return setting("feedbackEmail", "feedback@example.com");
	}

	// Feature flags

	public boolean isProDialogEnabled() {
		// Each flag reads its boolean key on every call, so changing the preference takes effect
		// at the next call.
		return flag("proDialog", true);
	}

	/**
	 * The tattoo chooser; off, the older tabbed picker.
	 */
	public boolean isTattooChooserEnabled() {
		return flag("tattooChooser", true);
	}

	/**
	 * Start with the tattoo, then the photo; off, the photo first.
	 */
	public boolean isPictureFirst() {
		// One of four flags that default to false, with isBlockDisabled,
		// isExtraTattoosPromptNeeded and useOwnMenuAds; with no key stored, the photo comes first.
		return flag("pictureFirst", false);
	}

	public boolean isSimpleMethodEnabled() {
		return flag("simpleMethod", true);
	}

	public boolean isAdvancedMethodEnabled() {
		return flag("advancedMethod", true);
	}

	public boolean isCreateTattooEnabled() {
		return flag("createTattoo", true);
	}

	public boolean isUsersContentEnabled() {
		return flag("usersContent", true);
	}

	public boolean isSurveyEnabled() {
		return flag("survey", true);
	}

	public boolean isBlockDisabled() {
		// True turns the block off; with no key stored it stays on.
		return flag("blockDisabled", false);
	}

	/**
	 * Billing through the store's billing library.
	 */
	public boolean isInterstitialEnabled() {
		return flag("billingLib", true);
	}

	/**
	 * Promotions.
	 */
	public boolean isLicenseCheckEnabled() {
		return flag("promotions", true);
	}

	/**
	 * Extra tattoos need a prompt to be listed.
	 */
	public boolean isExtraTattoosPromptNeeded() {
		return flag("extraTattoosNeedPrompt", false);
	}

	public boolean isProFeatureEnabled() {
		return flag("proFeature", true);
	}

	/**
	 * With isPublishToGalleryEnabled: publishing to the users' content gallery.
	 */
	public boolean isPublishEnabled() {
		return flag("publish", true);
	}

	public boolean isPublishToGalleryEnabled() {
		return flag("publishToGallery", true);
	}

	/**
	 * The share dialog's feedback row.
	 */
	public boolean isShareFeedbackEnabled() {
		return flag("shareFeedback", true);
	}

	/**
	 * With isMethodSettingEnabled: the editing method in the settings; alone, the tattoo report's
	 * event.
	 */
	public boolean isAnalyticsEnabled() {
		return flag("analytics", true);
	}

	public boolean isMethodSettingEnabled() {
		return flag("methodSetting", true);
	}

	public boolean isPromotionEnabled() {
		// Also decides whether getPromotionData returns an object, and so what getPromoOrProName
		// gives.
		return flag("promotionSetting", true);
	}

	/**
	 * Reporting a tattoo in the chooser.
	 */
	public boolean isReportEnabled() {
		return flag("tattooReport", true);
	}

	public boolean isTrendingEnabled() {
		return flag("trending", true);
	}

	public boolean isPriorityShown() {
		return flag("priorityShown", true);
	}

	public boolean isTattooAvailable() {
		return flag("usersContentTattoo", true);
	}

	/**
	 * Only the app's own ads in the menu; off, the ad networks'.
	 */
	public boolean useOwnMenuAds() {
		return flag("ownMenuAds", false);
	}
}
