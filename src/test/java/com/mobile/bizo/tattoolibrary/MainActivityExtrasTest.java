/*
 * Robolectric tests of MainActivity's settings, more-apps list, pro window, billing, install offer
 * and scheduled reminders. setUp installs a WorkManager whose executor and task executor both run
 * work on the calling thread. start launches the activity and idles the main looper until its
 * first dialog. pass makes time seem to go by without a clock: it moves stored reminder times and
 * enqueue times back, then reschedules so due work runs. clearStandIns resets static values in
 * RemoteConfigValues and BillingStandIn that would otherwise carry into the next test.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.work.Configuration;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.billingclient.api.Purchase;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.rating.RateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;

import standin.content.ContentServer;
import standin.remoteconfig.RemoteConfigValues;

/**
 * From the main screen: settings, the pro window and its install offer, and the rate and promotion reminders that
 * its first start schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExtrasTest {

	/**
	 * 86,400,000 ms; WEEK is seven of these.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private static final long WEEK = 7 * DAY;
	/** The app whose install the offer rewards, as the remote value names it. */
	private static final String OFFERED_APP = "{\"package\":\"com.example.other\",\"name\":\"Other\"}";

	private TattooLibraryApp app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		// Runnable::run makes both executors run each task on the thread that submits it;
		// setDelegate then makes this the instance WorkManager.getInstance returns.
		Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
	}

	/**
	 * The app's first start, up to its first question.
	 */
	private void start() {
		// setup drives the activity through create, start and resume and makes it visible; the
		// idle then runs what those steps posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/**
	 * The stand-ins' state outlives the test: Robolectric resets only its own shadows.
	 */
	@After
	public void clearStandIns() {
		// Both keys are cleared even after tests that never set them, since the values are static
		// and would otherwise reach the next test.
		RemoteConfigValues.set(FRCAppInstallNotifService.PRO_UNLOCK_APP_ID, null);
		RemoteConfigValues.set("pro_unlock_notif", null);
		BillingStandIn.ShadowStoreBillingClient.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * As if the time had passed: the reminders' stored times and the pending work's enqueue times move back, and
	 * the work then due runs.
	 */
	private void pass(long millis) throws InterruptedException {
		WorkManagerImpl work = WorkManagerImpl.getInstance(app);
		WorkSpecDao specs = work.getWorkDatabase().workSpecDao();
		// Waits first, so no work still running changes its times while they are being moved.
		awaitRunningWork(specs);
		for (String id : specs.getAllUnfinishedWork()) {
			// The next run time of a delayed work is its enqueue time plus its delay, so a work
			// delayed one day becomes due after pass(DAY).
			specs.setLastEnqueuedTime(id, specs.getWorkSpec(id).lastEnqueueTime - millis);
		}
		// Clears the scheduled marks so the schedule call below hands every pending work to the
		// schedulers again, with its moved time.
		specs.resetScheduledState();
		UsageManager.setLastPromotionTime(app, UsageManager.getLastPromotionTime(app) - millis);
		SharedPreferences rate = RateNotificationHelper.getPrefs(app);
		// Only keys already present are moved; a missing one would otherwise be written as 0 minus
		// millis, a time the app never stored.
		for (String key : new String[] { RateNotificationHelper.FIRST_USE_KEY, RateNotificationHelper.LAST_CHECK_KEY }) {
			if (rate.contains(key)) {
				rate.edit().putLong(key, rate.getLong(key, 0) - millis).commit();
			}
		}
		Schedulers.schedule(work.getConfiguration(), work.getWorkDatabase(), work.getSchedulers());
		idle();
		// Work run by the schedule call may start more work, so this waits again before the test
		// reads notifications.
		awaitRunningWork(specs);
	}

	/**
	 * Waits for the work running on other threads (a download's, and what its end starts) to end.
	 */
	private static void awaitRunningWork(WorkSpecDao specs) throws InterruptedException {
		// At most 500 waits of 20 ms, about ten seconds; it gives up without failing, leaving that
		// to the assertions that follow.
		for (int i = 0; i < 500 && !specs.getRunningWork().isEmpty(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	private void click(int menuId) {
		activity.findViewById(menuId).performClick();
		idle();
	}

	private Notification notification(int id) {
		// Null when nothing is posted under that id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void editingMethodAndTutorialSettingsSteerTheNextEditor() {
		start();
		UsageManager.setTutorialShown(app, true);
		click(R.id.menu_start);
		Dialog methodChoice = activity.methodChoiceDialog;
		assertTrue(methodChoice.isShowing());
		methodChoice.dismiss();

		click(R.id.menu_settings);
		SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.SETTINGS.getTag());
		ListPreference method = (ListPreference) settings.findPreference(SettingsFragment.appMethodKey(activity));
		// Calls the listener directly with "advanced", as a choice in the list would; the summary
		// must then be entries[1].
		method.getOnPreferenceChangeListener().onPreferenceChange(method, "advanced");
		assertEquals(method.getEntries()[1], method.getSummary());
		ListView list = settings.getListView();
		// Finds the tutorial preference's row in the list and clicks it there, so the same click
		// path as a tap runs.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == settings.findPreference(SettingsFragment.tutorialKey(activity))) {
				list.performItemClick(null, i, i);
			}
		}
		activity.onBackPressed();
		idle();

		// no method question, the full editor, and no tutorial in it
		click(R.id.menu_start);
		// The field still holds the dismissed dialog, so no new method question was built.
		assertSame(methodChoice, activity.methodChoiceDialog);
		activity.showEffectFragment(null);
		idle();
		assertFalse(activity.effectFragment instanceof EffectSimpleFragment);
		assertTrue(activity.openDialogs.isEmpty());
	}

	@Test
	public void moreAppsListsTheOtherAppsOfTheListDownloadedAfterTheStart() throws Exception {
		File served = new File("src/test/resources/contentserver");
		// Port 0 is given to the server here; the next line reads the port actually used back from
		// getUrl.
		ContentServer server = new ContentServer(served, 0);
		server.start();
		try {
			app.getSettings().edit().putInt("serverPort", Integer.parseInt(server.getUrl().replaceAll(".*:", ""))).commit();
			start();
			// Moves the main looper's clock past BG_TASK_DELAY_LONG so the background task delayed
			// by it runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppLibraryApp.BG_TASK_DELAY_LONG));
			File list = new File(app.getFilesDir(), "more_apps_list");
			// The download runs on another thread, so this polls, at most 250 times at 20 ms,
			// until the stored file is as long as the served more_apps.json.
			for (int i = 0; i < 250 && list.length() < new File(served, "more_apps.json").length(); i++) {
				Thread.sleep(20);
			}
		} finally {
			// Stopped in finally, so a failure above does not leave the server running into later
			// tests.
			server.stop();
		}
		click(R.id.menu_more_apps);
		// The click only records an intent; building TattooMoreAppsActivity from that intent gives
		// the screen it would open.
		TattooMoreAppsActivity moreApps = Robolectric.buildActivity(TattooMoreAppsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView apps = (ListView) ((ViewGroup) moreApps.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, apps.getCount());
		assertEquals(Arrays.asList("Photo Frames", "Stickers"), Arrays.asList(apps.getItemAtPosition(0), apps.getItemAtPosition(1)));
	}

	/**
	 * The pro window, once its layout (inflated off the main thread) is in place.
	 */
	private ProDialogFragment proWindow() throws InterruptedException {
		ProDialogFragment dialog = (ProDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.PRO_DIALOG.getTag());
		// buyButton stays null until the layout inflated off the main thread is in place; this
		// waits up to 100 times at 20 ms and returns the dialog either way, or null when no
		// fragment has the tag.
		for (int i = 0; i < 100 && dialog != null && dialog.buyButton == null; i++) {
			Thread.sleep(20);
			idle();
		}
		return dialog;
	}

	@Test
	public void proWindowFromMenuLeavesUserUnpaidAfterBuying() throws Exception {
		start();
		click(R.id.menu_get_pro);
		ProDialogFragment dialog = proWindow();
		dialog.buyButton.performClick();
		idle();
		// BillingStandIn.launched records what each purchase flow was started with; the pro window
		// starts it with getSecondaryTrackingId.
		assertEquals(Arrays.asList(app.getSecondaryTrackingId()), BillingStandIn.launched);
		assertNull(ShadowToast.getLatestToast());
		assertFalse(AppConsts.isProVersion(activity));
		assertTrue(activity.isAdsEnabled());
		assertTrue(dialog.isAdded());
	}

	@Test
	public void upgradeDialogsOkLaunchesTheProFlowWhenTheProWindowIsOff() {
		// With the "proDialog" setting off, Get Pro shows an upgrade AlertDialog instead of the
		// pro window.
		app.getSettings().edit().putBoolean("proDialog", false).commit();
		start();
		click(R.id.menu_get_pro);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Here the flow is launched with getProFeatureName, unlike the pro window's
		// getSecondaryTrackingId.
		assertEquals(Arrays.asList(app.getProFeatureName()), BillingStandIn.launched);
		assertNull(ShadowToast.getLatestToast());
		assertFalse(AppConsts.isProVersion(activity));
	}

	@Test
	public void localProWithoutAPurchaseInTheStoreEndsOnTheNextStart() {
		start();
		AppConsts.setProVersion(app, true);
		// A full destroy, so the next start() builds a new activity; with no purchase held by
		// BillingStandIn, that start turns the local pro flag off again.
		controller.pause().stop().destroy();
		start();
		assertFalse(AppConsts.isProVersion(app));
		assertEquals("$0.99", UsageManager.getSubscriptionPrice(app));
	}

	/**
	 * 16 or older, then the onboarding pages, closed by the last one's OK.
	 */
	private void answerFirstStart() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Dialog onboarding = ShadowDialog.getLatestDialog();
		ViewGroup page = (ViewGroup) ((ViewGroup) onboarding.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < 3; i++) {
			// Each page's last child moves on; three clicks pass the pages and close the dialog
			// through the last page's OK.
			page.getChildAt(page.getChildCount() - 1).performClick();
			idle();
		}
		assertFalse(onboarding.isShowing());
	}

	private boolean isInstallOffer(AlertDialog dialog) {
		// Compares only the message's start, formatted with "Other", the name given in
		// OFFERED_APP, so text after it does not matter.
		return shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.app_install_reward_message0, "Other"));
	}

	@Test
	public void installOfferGivesProOnlyOnceTheOfferedAppIsInstalled() throws Exception {
		RemoteConfigValues.set(FRCAppInstallNotifService.PRO_UNLOCK_APP_ID, OFFERED_APP);
		start();
		// the onboarding's close leads to the offer in place of the pro window
		answerFirstStart();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(isInstallOffer(offer));
		// its Cancel opens the pro window, and no new offer
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		ProDialogFragment proWindow = proWindow();
		assertNotNull(proWindow);
		// The latest alert is still the first offer, so Cancel showed no new one.
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		proWindow.getView().findViewById(R.id.menu_pro_back).performClick();
		idle();
		// Get Pro brings the offer again
		click(R.id.menu_get_pro);
		offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertTrue(isInstallOffer(offer));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A full stop and return while the offered app is still missing, so pro stays off.
		controller.pause().stop().restart().start().resume();
		assertFalse(AppConsts.isProVersion(app));

		controller.pause().stop();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installs a package under the offered app's package name while the activity is stopped,
		// so the return that follows finds it.
		shadowOf(app.getPackageManager()).installPackage(other);
		controller.restart().start().resume();
		idle();
		assertTrue(AppConsts.isProVersion(app));
	}

	@Test
	public void installRewardNotificationsTapOpensTheAppOnTheInstallOffer() throws Exception {
		RemoteConfigValues.set(FRCAppInstallNotifService.PRO_UNLOCK_APP_ID, OFFERED_APP);
		RemoteConfigValues.set("pro_unlock_notif", "{\"title\":\"Pro for free\",\"text\":\"Install Other and get Pro\"}");
		start();
		answerFirstStart();
		// Cancel dismisses the offer; after the destroy only the scheduled work can reach the
		// user.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		controller.pause().stop().destroy();

		// Moving times back two hours makes the install-reward work due; it posts under id 400
		// with the remote title.
		pass(2 * 3600 * 1000L);
		Notification reward = notification(400);
		assertEquals("Pro for free", shadowOf(reward).getContentTitle());
		// Sending the content intent records a start of MainActivity, which is then built from
		// that very intent so it opens on the offer.
		reward.contentIntent.send();
		idle();
		controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertTrue(isInstallOffer(offer));
	}

	@Test
	public void rateReminderComesWhenDueAndItsTapOpensTheStore() throws Exception {
		start();
		UsageManager.incrementLaunchCount(app);
		// Two more launches are counted, then the reminder is checked after each simulated day:
		// none after three days, one after the fourth.
		UsageManager.incrementLaunchCount(app);
		for (int day = 1; day <= 3; day++) {
			pass(DAY);
			assertNull(notification(RateNotificationHelper.NOTIFICATION_ID));
		}
		pass(DAY);
		Notification reminder = notification(RateNotificationHelper.NOTIFICATION_ID);
		assertNotNull(reminder);

		// A store app that resolves the market uri, so the tap's intent has a target and its start
		// is recorded.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new android.content.pm.ActivityInfo();
		storeApp.activityInfo.packageName = "store";
		storeApp.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		reminder.contentIntent.send();
		idle();
		assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());
		// The tap also sets the flag that hides the in-app rate dialog.
		assertTrue(RateActivity.isRateDialogHideFlagSet(app));
	}

	@Test
	public void promotionComesToFreeUsersOnly() throws Exception {
		start();
		// the first start's promotion work posts nothing; a week later a free user hears of it
		pass(2000);
		assertNull(notification(PromotionManager.NOTIFICATION_ID));
		pass(WEEK);
		assertNotNull(notification(PromotionManager.NOTIFICATION_ID));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		// With the earlier notification cancelled, the last check sees only what comes after pro.
		// A 1024-bit RSA pair is made; its public half, in Base64 with no line breaks, goes into
		// "billingPublicKey" for checking the purchase signed below.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		app.getSettings().edit().putString("billingPublicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)).commit();
		String json = "{\"productId\":\"" + app.getProFeatureName() + "\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}";
		// SHA1withRSA over the exact UTF-8 bytes of json; the Purchase carries the same string, so
		// any change to it would fail verification.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		// the store holds the pro purchase, which the next start restores
		BillingStandIn.hold(new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
		// Stopping and restarting without a destroy still runs the start-up purchase restore.
		controller.pause().stop().restart().start().resume();
		idle();
		assertTrue(AppConsts.isProVersion(app));
		pass(WEEK);
		// Now pro, so another week brings no promotion.
		assertNull(notification(PromotionManager.NOTIFICATION_ID));
	}
}
