/*
 * Checks that InstallRewardManager rewards installing the app named in remote config exactly once.
 * The user is sent to install and the activity is recreated while away. Only a manager that sees
 * the package actually installed gives the reward, and later checks by any manager add nothing.
 */
package com.mobile.bizo.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.remoteconfig.RemoteConfigValues;

@RunWith(RobolectricTestRunner.class)
public class InstallRewardManagerTest {
	/**
	 * Counts onReward calls across every manager built by manager().
	 */
	private int rewards;

	@After
	public void clearConfig() {
		// Removes the config value so it does not carry into other tests.
		RemoteConfigValues.set("pro_unlock_app", null);
	}

	private InstallRewardManager manager(Application app) {
		return new InstallRewardManager(app, "pro_unlock_app", new InstallRewardManager.RewardListener() {
			@Override public void onReward(Exception e) { rewards++; }
		});
	}

	@Test
	public void rewardsOnceOnlyWhenTheAppIsReallyInstalled() {
		Application app = RuntimeEnvironment.getApplication();
		RemoteConfigValues.set("pro_unlock_app", "{\"package\":\"com.example.other\",\"name\":\"Other\"}");
		InstallRewardManager manager = manager(app);
		assertTrue(manager.canShowReward());
		assertEquals("Other", manager.getAppName());
		manager.installApp();
		manager.checkInstallation();
		// The package is not installed yet, so no reward is given.
		assertEquals(0, rewards);

		// The activity is recreated while the user is in the store.
		InstallRewardManager restored = manager(app);
		// The pending install survives recreation through saveState and restoreState.
		restored.restoreState(manager.saveState());
		restored.onStart();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		restored.checkInstallation();
		restored.checkInstallation();
		restored.onStop();
		manager.checkInstallation();
		// Two checks by the restored manager and one by the old manager still add up to one
		// reward.
		assertEquals(1, rewards);
		// A freshly built manager sees the reward as already used.
		assertFalse(manager(app).isRewardAvailable());
	}
}
