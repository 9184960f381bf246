/*
 * Robolectric tests of AdHelper's choice among ad managers. The main looper is paused, so idle()
 * runs queued work such as loading and the show callbacks before the recorded events are checked;
 * Recorder keeps each logged event as "event:network". The tests cover falling through to the next
 * ready manager, granting a reward once and skipping managers with ads disabled.
 */
package com.mobile.bizo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.applovin.mediation.ApplovinAdapter;
import com.mobile.bizo.tattoolibrary.UnityAdManager;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

	private Activity activity;

	static class Recorder extends EventLoggingAdCallback {
		final List<String> events = new ArrayList<>();

		Recorder(Context context) {
			super(context, "test");
		}

		@Override
		protected void logEvent(String event, IAdManager manager) {
			events.add(event + ":" + manager.getNetworkName());
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Initialised once per test, with idle() running whatever the initialisation queued.
		UnityAds.initialize(activity, "game", false, null);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheFirstReadyManagerAndFallsThroughToTheNext() {
		UnityAdManager unity = new UnityAdManager(activity, "video");
		// Only the UnityAdManager is idled after creation, so at this point it is ready and the
		// AdManager is not.
		idle();
		AdManager admob = new AdManager(activity, "interstitial");
		assertSame(unity, AdHelper.getFirstAvailableAd(admob, unity));

		Recorder first = new Recorder(activity);
		assertTrue(AdHelper.showFirstAvailableAd(first, admob, unity));
		idle();
		// The AdManager that was not ready logs failed and the call moves on to the next manager,
		// whose full show sequence follows.
		assertEquals(Arrays.asList("failed:admob", "opened:unity", "closed:unity", "rewarded:unity"), first.events);

		// Both are loaded again: the first shows and its close reaches the caller; the next is left alone.
		Recorder second = new Recorder(activity);
		assertTrue(AdHelper.showFirstAvailableAd(second, admob, unity));
		idle();
		assertEquals(Arrays.asList("opened:admob", "closed:admob"), second.events);
		assertTrue(unity.isAdReady());
	}

	@Test
	public void aRewardedAdGrantsItsRewardOnce() {
		HashMap extras = new HashMap();
		// Extras map keyed by adapter class, holding an empty Bundle for that adapter.
		extras.put(ApplovinAdapter.class, new Bundle());
		AdmobRewardedAdManager rewarded = new AdmobRewardedAdManager(activity, "rewarded", extras);
		idle();
		final int[] rewards = {0};
		AdRewardedCallback callback = new AdRewardedCallback() {
			@Override
			public void onRewardGranted(IAdManager manager) {
				super.onRewardGranted(manager);
				rewards[0]++;
			}
		};
		assertTrue(AdHelper.showFirstAvailableAd(callback, rewarded));
		// A second show before idle() returns false, and one reward is counted in all.
		assertFalse(AdHelper.showFirstAvailableAd(callback, rewarded));
		idle();
		assertEquals(1, rewards[0]);
		// After the looper runs, the manager is ready again.
		assertTrue(rewarded.isAdReady());
	}

	@Test
	public void disabledAdsShowNone() {
		// Overriding isAdsEnabled to false makes each manager report disabled, instead of failed,
		// and be skipped.
		AdManager admob = new AdManager(activity, "interstitial") {
			@Override
			protected boolean isAdsEnabled() {
				return false;
			}
		};
		UnityAdManager unity = new UnityAdManager(activity, "video") {
			@Override
			protected boolean isAdsEnabled() {
				return false;
			}
		};
		idle();
		Recorder callback = new Recorder(activity);
		assertNull(AdHelper.getFirstAvailableAd(admob, unity));
		assertFalse(AdHelper.showFirstAvailableAd(callback, admob, unity));
		idle();
		assertEquals(Arrays.asList("disabled:admob", "disabled:unity"), callback.events);
	}
}
