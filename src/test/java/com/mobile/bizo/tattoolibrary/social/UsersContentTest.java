package com.mobile.bizo.tattoolibrary.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.social.UsersContentServer;

/**
 * MainActivity's users' content screens, synced with the stand-in users' content server.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersContentTest {

	private static final String ANN = "ann@example.com";
	private static final File PHOTO = new File("src/test/resources/contentserver/extratattoos/gfx/rose.png");

	private TattooLibraryApp app;
	private UsersContentServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		// each test's own WorkManager, on this test's app
		Configuration config = app.getWorkManagerConfiguration();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
		server = new UsersContentServer(0);
		server.start();
		app.getSettings().edit().putString("usersContentServerUrl", server.getUrl()).commit();
		UsageManager.setPersonalizedAdsAccepted(app, false);
		server.addCategory(1, "Arms");
		server.addCategory(2, "Legs");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private int photo(String account, int categoryId, int likes) throws Exception {
		int id = server.addPhoto(HashHelper.calculateSHA256(account), account + likes, categoryId, true, Files.readAllBytes(PHOTO.toPath()));
		for (int i = 0; i < likes; i++) {
			server.like(id);
		}
		// one published after the other
		Thread.sleep(5);
		return id;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the users' content worker now and waits for it. */
	private void sync() throws Exception {
		new UsersContentHelper().downloadConfig(app, true, 0);
		long end = System.currentTimeMillis() + 20000;
		boolean finished = false;
		while (!finished) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
			finished = true;
			for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("UsersContentHelper").get()) {
				finished &= info.getState().isFinished();
			}
		}
	}

	/** A started MainActivity, with the users' content opened from its menu. */
	private UsersContentFragment openUsersContent() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.menu_users_content).performClick();
		idle();
		return (UsersContentFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.USERS_CONTENT.getTag());
	}

	private UsersContentGalleryFragment galleryTab(UsersContentFragment usersContent, int page) {
		usersContent.pager.setCurrentItem(page);
		idle();
		return (UsersContentGalleryFragment) usersContent.tabAdapter.getFragment(page);
	}

	/** Answers the activity started for a result whose intent names what. */
	private void answer(String what, Intent data) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		while (!request.intent.toString().contains(what)) {
			request = shadowOf(activity).getNextStartedActivityForResult();
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
		idle();
	}

	@Test
	public void galleryListsServerPhotosByCategoryAndSortAndStoredOnesWhenServerIsDown() throws Exception {
		int armsOld = photo("bob@example.com", 1, 2);
		int legs = photo("bob@example.com", 2, 5);
		int armsNew = photo("cat@example.com", 1, 0);
		sync();

		UsersContentFragment usersContent = openUsersContent();
		UsersContentGalleryFragment popular = (UsersContentGalleryFragment) usersContent.tabAdapter.getFragment(1);
		assertEquals(Arrays.asList(legs, armsOld, armsNew), popular.loadedIds);
		assertEquals(3, popular.galleryAdapter.getCount());
		assertEquals(Arrays.asList(armsNew, legs, armsOld), galleryTab(usersContent, 2).loadedIds);
		popular.categorySpinner.setSelection(1);
		idle();
		assertEquals(Arrays.asList(armsOld, armsNew), popular.loadedIds);

		server.stop();
		sync();
		assertEquals(Arrays.asList(legs, armsOld, armsNew), galleryTab(openUsersContent(), 1).loadedIds);
	}

	@Test
	public void likeCountsOnceAndReportedOrDeletedPhotosLeaveTheGallery() throws Exception {
		int liked = photo("bob@example.com", 1, 5);
		int reported = photo("cat@example.com", 1, 1);
		int own = photo(ANN, 2, 0);
		app.getUsersContentDb().setLocalAuthor(ANN);
		sync();
		UsersContentGalleryFragment popular = galleryTab(openUsersContent(), 1);
		popular.gridView.performItemClick(null, 0, 0);
		idle();
		UsersContentViewerFragment viewer = (UsersContentViewerFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.USERS_CONTENT_VIEWER.getTag());

		viewer.likeButton.performClick();
		viewer.likeButton.performClick();
		viewer.nextButton.performClick();
		viewer.sendReport(UsersContentPhoto.ReportIssue.SPAM);
		viewer.nextButton.performClick();
		viewer.confirmDelete();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		sync();
		sync();

		assertEquals(6, server.getLikesCount(liked));
		assertNull(server.findPhoto(ANN + 0));
		assertEquals(Arrays.asList(liked), galleryTab(openUsersContent(), 1).loadedIds);
	}

	@Test
	public void uploadedSavedPhotoAppearsOnServerAndInTheGallery() throws Exception {
		sync();
		UsersContentFragment usersContent = openUsersContent();
		File saved = new File(app.getFilesDir(), "saved.png");
		Files.copy(PHOTO.toPath(), saved.toPath());
		Uri uri = Uri.fromFile(saved);
		// the account picker answers with the account the user picks
		ComponentName picker = new ComponentName("com.google.android.gms", "AccountPicker");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
		IntentFilter choose = new IntentFilter("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
		choose.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, choose);
		final List<String> published = new ArrayList<String>();

		activity.getUsersContentHelperInstance().publishPhoto(uri, true, new SocialPoster.PublishListener() {
			@Override
			public void onPhotoPublished(SocialPoster poster) {
				published.add("published");
			}

			@Override
			public void onPublishResult(SocialPoster poster, boolean success) {
				published.add(String.valueOf(success));
			}
		});
		answer("CHOOSE_ACCOUNT", new Intent().putExtra("authAccount", ANN));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("published", "true"), published);
		sync();

		Integer id = server.findPhoto(SocialPoster.getUriKey(uri));
		assertNotNull(id);
		assertEquals(Arrays.asList(id), galleryTab(usersContent, 3).loadedIds);
	}

	@Test
	public void rankingListsAuthorsByLikesAndOpensAnAuthorsPhotos() throws Exception {
		photo("cat@example.com", 1, 3);
		int bobLegs = photo("bob@example.com", 2, 4);
		int bobArms = photo("bob@example.com", 1, 3);
		server.setAuthor("bob@example.com", "Bob", "null");
		server.setAuthor("cat@example.com", "Cat", "null");
		sync();
		UsersContentFragment usersContent = openUsersContent();
		usersContent.pager.setCurrentItem(0);
		idle();
		GoogleSignInAccount account = GoogleSignInAccount.zaa("1", null, ANN, "Ann", null, null, null, 0L, "1", new HashSet<Scope>());
		answer("SignInHubActivity", new Intent().putExtra("googleSignInAccount", account));
		UsersContentRankingFragment ranking = (UsersContentRankingFragment) usersContent.tabAdapter.getFragment(0);
		long end = System.currentTimeMillis() + 10000;
		while (ranking.adapter == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}

		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < ranking.adapter.getCount(); i++) {
			UsersContentAuthor author = ranking.adapter.getItem(i);
			rows.add(author.getRank() + " " + author.getName() + " " + author.getAllLikesCount() + (author.isMe() ? " me" : ""));
		}
		assertEquals(Arrays.asList("1 Bob 7", "2 Cat 3", "3 Ann 0 me"), rows);
		ranking.rankingList.performItemClick(null, 0, 0);
		idle();
		UsersContentRankingProfileFragment profile = (UsersContentRankingProfileFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.FragmentTag.USERS_CONTENT_RANKING_PROFILE.getTag());
		assertEquals(Arrays.asList(bobLegs, bobArms), profile.photoIds);
	}
}
