package com.mobile.bizo.tattoolibrary.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mobile.bizo.common.HashHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UsersContentDbTest {

	private Context context;
	private UsersContentDb db;

	@Before
	public void installFromAssets() throws Exception {
		context = RuntimeEnvironment.getApplication();
		db = new UsersContentDb(context);
		db.upgradeDatabaseIfNeeded();
	}

	@After
	public void close() {
		db.close();
	}

	private static UsersContentPhoto photo(int id, String authorHash, int categoryId, int likes, String published, boolean blocked, boolean deleted) {
		return new UsersContentPhoto(id, authorHash, "photo" + id, categoryId, likes, false, published, blocked, deleted);
	}

	@Test
	public void galleryIdsFollowCategorySortAuthorAndPageWithoutBlockedOrDeleted() {
		db.saveCategories(Arrays.asList(new Category(1, "Arms"), new Category(2, "Legs")));
		db.savePhotos(Arrays.asList(photo(1, "a", 1, 5, "2020-01-01 00:00:00", false, false), photo(2, "b", 1, 9, "2019-01-01 00:00:00", false, false),
				photo(3, "a", 2, 1, "2021-01-01 00:00:00", false, false), photo(4, "b", 1, 99, "2022-01-01 00:00:00", true, false),
				photo(5, "a", 1, 98, "2022-01-01 00:00:00", false, true)));

		assertEquals("Legs", db.getCategories().get(1).getName());
		assertEquals(Arrays.asList(2, 1, 3), db.getPhotoIdsOrderedByLikes(false, false, null, null, null, null, null));
		assertEquals(Arrays.asList(2, 1), db.getPhotoIdsOrderedByLikes(false, false, 1, null, null, null, null));
		assertEquals(Arrays.asList(3, 1, 2), db.getPhotoIdsOrderedByPublishDate(false, false, null, null, null, null, null));
		assertEquals(Arrays.asList(1, 3), db.getPhotoIdsOrderedByLikes(false, false, null, "a", null, null, null));
		assertEquals(Arrays.asList(1), db.getPhotoIdsOrderedByLikes(false, false, null, null, 1, 1, null));
	}

	@Test
	public void serverRowSavedAgainKeepsLocalLikeAndReport() {
		db.savePhotos(Arrays.asList(photo(1, "a", 1, 5, "2020-01-01 00:00:00", false, false)));
		db.setLiked(1, true);
		db.setReportIssue(1, 3);
		db.setReported(1, true);

		db.savePhotos(Arrays.asList(photo(1, "a", 1, 6, "2020-01-01 00:00:00", false, false)));

		assertEquals(6, db.getPhotoById(1).getPhotoCount());
		assertTrue(db.isLiked(1));
		assertEquals(1, db.getLikedNotSentPhotos().size());
		assertEquals(3, db.getReportedNotSentPhotos().get(0).getRank());
	}

	@Test
	public void uploadsAndDeletionsStayPendingUntilSent() {
		db.addUpload(new PendingUpload("ann@example.com", "key", 1, "file:///photo.jpg", true, false));
		db.addRemovedEntry(new PendingDeletion(7, "ann@example.com"));
		PendingUpload upload = db.getPendingUploads().get(0);
		assertEquals("file:///photo.jpg", upload.getLocalPath());
		assertEquals(HashHelper.calculateSHA256("ann@example.com"), upload.getAuthorHash());
		assertEquals(HashHelper.calculateSHA256("ann@example.com"), db.getPendingRemovals().get(0).getAuthorHash());

		db.setUploaded("key", true);
		db.setRemovedDeleted(7, true);

		assertTrue(db.getPendingUploads().isEmpty());
		assertTrue(db.uploadExists("key"));
		assertTrue(db.getPendingRemovals().isEmpty());
		assertTrue(db.isRemoved(7));
	}

	@Test
	public void newerBundledDatabaseKeepsTheUsersData() throws Exception {
		db.setLocalAuthor("ann@example.com");
		db.savePhotos(Arrays.asList(photo(1, "a", 1, 5, "2020-01-01 00:00:00", false, false)));
		db.setLiked(1, true);
		db.close();
		SQLiteDatabase installed = SQLiteDatabase.openDatabase(UsersContentDb.getDatabaseFilePath(context), null, SQLiteDatabase.OPEN_READWRITE);
		installed.execSQL("UPDATE Global SET DBVersion=0");
		installed.close();

		db = new UsersContentDb(context);
		db.upgradeDatabaseIfNeeded();

		assertEquals("ann@example.com", db.getLocalAuthor());
		assertTrue(db.isLiked(1));
		assertFalse(db.isLikeSent(1));
	}
}
