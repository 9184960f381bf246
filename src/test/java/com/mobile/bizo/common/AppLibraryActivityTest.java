/*
 * Exercises AppLibraryActivity under Robolectric. It covers the startup chain of age, GDPR and
 * onboarding dialogs, consent for ads, the own-ad fallback, the write-storage permission and
 * purchase signature checks. ChainActivity links the chain by calling the next dialog from each
 * callback and logs each finished step in calls. answer() clicks a button on the newest
 * AlertDialog and then idles the main looper, so the next dialog, posted from the click, is up
 * before the test looks for it. Saved answers outlive an activity within a test, and the GDPR
 * decision follows the SIM country set through setCountry().
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.IAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLibraryActivityTest {

	/** Drives the startup chain as MainActivity does: age, then GDPR where needed, then onboarding. */
	public static class ChainActivity extends AppLibraryActivity {
		/**
		 * Steps in the order they finished, as "age <UserAge>", "gdpr" and "onboarding". It is
		 * asserted as a whole, so a repeated or skipped step shows up.
		 */
		final List<String> calls = new ArrayList<>();
		/**
		 * Read through isAdsEnabled(); a test flips it between AdHelper calls to switch the own ad
		 * off and on.
		 */
		boolean adsEnabled = true;

		@Override
		protected void onUserAgeAcquired(UserAge userAge) {
			// super runs first so the age is saved before the GDPR check; the test calls
			// isUserAdult right after the click.
			super.onUserAgeAcquired(userAge);
			calls.add("age " + userAge);
			// When the GDPR dialog is shown, onboarding waits for onGDPRAccepted instead, so
			// onboarding starts exactly once on either path.
			if (!showGDPRDialogIfNecessary()) {
				showOnboardingDialogIfNecessary();
			}
		}

		@Override
		protected void onGDPRAccepted() {
			calls.add("gdpr");
			showOnboardingDialogIfNecessary();
		}

		@Override
		public OnboardingDialog createOnboardingDialog() {
			// Two pages: the first next click moves to page two and the second closes the dialog,
			// as the startup test checks.
			return new OnboardingDialog(this, new OnboardingDialog.Page[] {
					new OnboardingDialog.Page(android.R.drawable.ic_dialog_info, 0, android.R.string.ok, android.R.string.cancel),
					new OnboardingDialog.Page(android.R.drawable.ic_dialog_info, 0, android.R.string.ok, android.R.string.cancel) });
		}

		@Override
		public void onOnboardingDialogClosed(boolean closed) {
			super.onOnboardingDialogClosed(closed);
			calls.add("onboarding");
		}

		@Override
		protected boolean isAdsEnabled() {
			return adsEnabled;
		}

		@Override
		protected List<DefaultAppData> createDefaultAdsData() {
			// One own ad of MARKET type with a market link; AdHelper.showFirstAvailableAd finds it
			// when ads are enabled.
			return Collections.singletonList(new DefaultAppData(0, "App", AppData.Type.MARKET, "market://details?id=app", android.R.drawable.ic_dialog_info));
		}
	}

	public static class BillingActivity extends AppLibraryActivity {
		/**
		 * Base64 public key used for purchase checks. It is null until the billing test sets it,
		 * and while it is null no purchase is accepted.
		 */
		String key;
		/**
		 * SKUs passed to onItemBought, in order; an empty list means every reported purchase was
		 * refused.
		 */
		final List<String> bought = new ArrayList<>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Billing starts only when the base class has it enabled. Its setup answers arrive on
			// the main looper, so the billing test idles the looper after setup.
			if (isBillingEnabled()) {
				initBilling();
			}
		}

		@Override
		protected List<String> getBillingInAppSkus() {
			return Collections.singletonList("pro");
		}

		@Override
		protected String getBillingEncodedPublicKey() {
			return key;
		}

		@Override
		protected void onItemBought(String sku, boolean restored) {
			bought.add(sku);
		}
	}

	private static void setCountry(String country) {
		Context context = RuntimeEnvironment.getApplication();
		// The SIM country ISO is what the GDPR tests vary: "de" and "fr" get the GDPR and consent
		// dialogs, while "us" goes straight on.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
	}

	private static AlertDialog answer(int button) {
		// Only the latest AlertDialog is reachable, so each call answers whichever dialog the
		// previous step showed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling runs what the click posted, such as showing the next dialog in the chain.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void startupAsksAgeThenGdprThenOnboardingOnceEach() {
		setCountry("de");
		ChainActivity activity = Robolectric.setupActivity(ChainActivity.class);
		// A fresh install has no age stored yet.
		assertNull(AppLibraryActivity.getUserAge(activity));
		assertTrue(activity.showAgeTermsDialogIfNecessary());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppLibraryActivity.isUserAdult(activity));
		// In a GDPR country, ads wait until the GDPR dialog is answered, even for an adult.
		assertFalse(AppLibraryActivity.canRequestAds(activity));
		// The negative button on the GDPR dialog accepts GDPR but declines personalized ads, as
		// the next two checks show.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppLibraryActivity.isGDPRAccepted(activity));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(activity));
		OnboardingDialog onboarding = (OnboardingDialog) ShadowDialog.getLatestDialog();
		// The first next click only turns the page; the dialog stays up.
		onboarding.next.performClick();
		assertTrue(onboarding.isShowing());
		onboarding.next.performClick();
		// Closing is posted, so the looper must run before isShowing turns false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(onboarding.isShowing());
		assertEquals(Arrays.asList("age ADULT", "gdpr", "onboarding"), activity.calls);

		// A second activity in the same test sees the saved answers, so none of the three dialogs
		// is due.
		ChainActivity next = Robolectric.setupActivity(ChainActivity.class);
		assertFalse(next.showAgeTermsDialogIfNecessary());
		assertFalse(next.showGDPRDialogIfNecessary());
		assertFalse(next.showOnboardingDialogIfNecessary());
		// Passing true shows the GDPR dialog again even though it was already answered.
		assertTrue(next.showGDPRDialogIfNecessary(true));
	}

	@Test
	public void outsideGdprCountriesAChildGoesStraightToOnboarding() {
		setCountry("us");
		ChainActivity activity = Robolectric.setupActivity(ChainActivity.class);
		activity.showAgeTermsDialogIfNecessary();
		// Negative on the age dialog marks a child. Outside GDPR countries the chain then goes
		// straight to onboarding, and ads may be requested without consent.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(AppLibraryActivity.isUserAdult(activity));
		assertTrue(ShadowDialog.getLatestDialog() instanceof OnboardingDialog);
		assertTrue(AppLibraryActivity.canRequestAds(activity));
	}

	@Test
	public void consentForAdsIsAskedOnlyWhereMissingAndWithoutChoiceForMinors() {
		final List<String> done = new ArrayList<>();
		Runnable onDone = new Runnable() {
			@Override
			public void run() {
				done.add("done");
			}
		};
		setCountry("fr");
		ChainActivity activity = Robolectric.setupActivity(ChainActivity.class);
		// A true result means the dialog is shown, and onDone waits for the answer.
		assertTrue(activity.showUMPConsentDialogIfNecessary(true, onDone));
		assertTrue(done.isEmpty());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// With this argument the dialog offers no refusal, because its negative button is hidden.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, done.size());
		assertTrue(AppLibraryActivity.canRequestAds(activity));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(activity));
		// Once consent is stored, no dialog is shown and onDone runs at once, bringing the count
		// to 2.
		assertFalse(activity.showUMPConsentDialogIfNecessary(true, onDone));
		assertEquals(2, done.size());
		assertFalse(activity.hasUMPErrorHappened());
	}

	@Test
	public void ownAdIsShownOnlyWhileAdsAreEnabled() {
		final List<String> events = new ArrayList<>();
		AdCallback callback = new AdCallback() {
			@Override
			public void onAdOpened(IAdManager manager) {
				events.add("opened");
			}

			@Override
			public void onAdClosed(IAdManager manager) {
				events.add("closed");
			}

			@Override
			public void onAdsDisabled(IAdManager manager) {
				events.add("disabled");
			}
		};
		ChainActivity activity = Robolectric.setupActivity(ChainActivity.class);
		activity.adsEnabled = false;
		// With ads disabled nothing is shown and the callback gets onAdsDisabled, which is the
		// first logged event.
		assertFalse(AdHelper.showFirstAvailableAd(callback, activity));
		activity.adsEnabled = true;
		assertTrue(AdHelper.showFirstAvailableAd(callback, activity));
		// Closing the own ad through its negative button ends with onAdClosed.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("disabled", "opened", "closed"), events);
	}

	@Test
	public void permissionRequestRunsTheActionForTheAnswerOrAtOnceWhenHeld() {
		final List<String> runs = new ArrayList<>();
		ChainActivity activity = Robolectric.setupActivity(ChainActivity.class);
		activity.requestWriteExternalPermissionOrRun(new Runnable() {
			@Override
			public void run() {
				runs.add("granted");
			}
		}, new Runnable() {
			@Override
			public void run() {
				runs.add("denied");
			}
		});
		// While the permission is not held, neither action runs until the request is answered.
		assertTrue(runs.isEmpty());
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		// Using the shadow's recorded request code routes the result to this request, and a denial
		// runs the second action.
		activity.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(Arrays.asList("denied"), runs);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission granted, the first action runs synchronously before any looper idle,
		// and the null denial action is never touched.
		activity.requestWriteExternalPermissionOrRun(new Runnable() {
			@Override
			public void run() {
				runs.add("held");
			}
		}, null);
		assertEquals(Arrays.asList("denied", "held"), runs);
		assertTrue(activity.isWriteExternalPermissionGranted());
	}

	@Test
	public void onlyPurchasesSignedWithTheAppsKeyCount() throws Exception {
		BillingActivity activity = Robolectric.setupActivity(BillingActivity.class);
		// Lets the billing connection's posted setup answers run before purchases are reported.
		shadowOf(Looper.getMainLooper()).idle();

		String json = "{\"productId\":\"pro\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}";
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		// This is an arbitrary signature with no key set, and the purchase does not reach
		// onItemBought.
		activity.onPurchasesUpdated(ok, Arrays.asList(new Purchase(json, "Zm9yZ2Vk")));
		assertTrue(activity.bought.isEmpty());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// SHA1withRSA over the exact UTF-8 bytes of the purchase JSON; any change to the JSON
		// string after signing would break verification.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		activity.onPurchasesUpdated(ok, Arrays.asList(new Purchase(json, signature)));
		// Even a correct signature is refused while no public key is set.
		assertTrue(activity.bought.isEmpty());
		// X.509-encoded public key of the signing pair, Base64 without line breaks, returned
		// through getBillingEncodedPublicKey.
		activity.key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		activity.onPurchasesUpdated(ok, Arrays.asList(new Purchase(json, signature)));
		assertEquals(Arrays.asList("pro"), activity.bought);
	}
}
