/*
 * Tests UsersContentDb on the database that upgradeDatabaseIfNeeded prepares. Saving a server
 * photo again must update server fields such as the like count while keeping the local like and
 * report. Finding a stored DBVersion lower than expected must replace the database and carry over
 * the local author, likes and their unsent state. Each test opens a fresh db before it runs and
 * closes it afterwards.
 */
package com.mobile.bizo.tattoolibrary.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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

	/**
	 * Names each photo "photo" followed by its id and passes false for the sixth argument; the
	 * other fields come straight from the parameters.
	 */
	private static UsersContentPhoto photo(int id, String authorHash, int categoryId, int likes, String published, boolean blocked, boolean deleted) {
		return new UsersContentPhoto(id, authorHash, "photo" + id, categoryId, likes, false, published, blocked, deleted);
	}

	@Test
	public void serverRowSavedAgainKeepsLocalLikeAndReport() {
		db.savePhotos(Arrays.asList(photo(1, "a", 1, 5, "2020-01-01 00:00:00", false, false)));
		db.setLiked(1, true);
		db.setReportIssue(1, 3);
		db.setReported(1, true);

		// Same id saved again with likes going from 5 to 6.
		db.savePhotos(Arrays.asList(photo(1, "a", 1, 6, "2020-01-01 00:00:00", false, false)));

		assertEquals(6, db.getPhotoById(1).getLikesCount());
		assertTrue(db.isLiked(1));
		// The local like and the report are both still unsent after the resave, so each stays
		// queued, and the report keeps issue 3.
		assertEquals(1, db.getLikedNotSentPhotos().size());
		assertEquals(3, db.getReportedNotSentPhotos().get(0).getReportIssue());
	}

	@Test
	public void newerBundledDatabaseKeepsTheUsersData() throws Exception {
		db.setLocalAuthor("ann@example.com");
		db.savePhotos(Arrays.asList(photo(1, "a", 1, 5, "2020-01-01 00:00:00", false, false)));
		db.setLiked(1, true);
		// The db is closed first so that the raw SQLite connection below is the only one holding
		// the file.
		db.close();
		SQLiteDatabase installed = SQLiteDatabase.openDatabase(UsersContentDb.getDatabaseFilePath(context), null, SQLiteDatabase.OPEN_READWRITE);
		// A version of 0 is older than any bundled one, so the next upgradeDatabaseIfNeeded
		// replaces the database and has to carry the user's data across.
		installed.execSQL("UPDATE Global SET DBVersion=0");
		installed.close();

		db = new UsersContentDb(context);
		db.upgradeDatabaseIfNeeded();

		assertEquals("ann@example.com", db.getLocalAuthor());
		assertTrue(db.isLiked(1));
		// The carried-over like is still pending, not marked as sent.
		assertFalse(db.isLikeSent(1));
	}
}
