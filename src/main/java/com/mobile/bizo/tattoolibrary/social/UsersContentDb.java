/*
 * Keeps a local SQLite store of shared user photos, categories, pending uploads and pending
 * removals, plus a Global table holding sync state and the data version. upgradeDatabaseIfNeeded
 * must run before anything else. It installs the bundled photos.db from assets, or moves the
 * user's rows into a newer bundled copy, and it is the only path that opens the shared database
 * handle. The query and update methods all use that handle. Reads turn cursor rows into
 * UsersContentPhoto, Category, PendingUpload and PendingDeletion objects, and several loaders
 * append into a list the caller supplies. Most public methods are synchronized on the instance, so
 * calls through one instance run one at a time.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.bizo.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper but takes its schema from the bundled asset file. Version checks run
 * through Global.DBVersion rather than the helper's fixed version 1, which is why onCreate and
 * onUpgrade do nothing.
 */
public class UsersContentDb extends SQLiteOpenHelper {
    /**
     * Assigned only in openDatabaseIfNeeded, so it stays null until upgradeDatabaseIfNeeded has
     * run; every query method below dereferences it directly.
     */
    private SQLiteDatabase database;
    private final Context context;

    private static final int BUFFER_SIZE = 10240;
    private static final String DB_NAME = "photos.db";
    /**
     * Static and reassigned by each constructor; readOldVersion, openDatabaseIfNeeded and
     * upgradeDatabaseIfNeeded read these paths.
     */
    private static String databasePath;
    private static String tempDatabasePath;

    public UsersContentDb(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
        databasePath = getDatabaseFilePath(context);
        tempDatabasePath = getTempDatabaseFilePath(context);
    }

    public static String getDatabaseFilePath(Context context) {
        return context.getDatabasePath(DB_NAME).getAbsolutePath();
    }

    /**
     * Scratch file in the same database directory that receives a fresh asset copy during
     * migration; it is then renamed over photos.db.
     */
    private static String getTempDatabaseFilePath(Context context) {
        return context.getDatabasePath("photos_temp.db").getAbsolutePath();
    }

    public boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Reuses the handle when it is still open; otherwise opens photos.db read-write and keeps the
     * handle in the field for all later calls.
     */
    private boolean openDatabaseIfNeeded() {
        if (isDatabaseOpen() || (database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE)) != null) {
            return true;
        }
        return false;
    }

    /**
     * The version is spliced into the SQL text, and the UPDATE has no WHERE clause, so every
     * Global row gets it.
     */
    private void updateDbVersion(SQLiteDatabase db, Integer version) {
        db.execSQL("UPDATE Global SET DBVersion=" + version);
    }

    /**
     * Parses the first line of the photosVersion asset; a line "7" gives 7. A missing asset, an
     * empty file (readLine gives null) or non-numeric text lands in the catch and yields null, and
     * upgradeDatabaseIfNeeded treats null as no upgrade available.
     */
    private Integer readAssetVersion() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("photosVersion")));
            return Integer.parseInt(br.readLine());
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Left empty because the tables arrive with the photos.db file copied from assets, not from
     * DDL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Databases opened through the helper use the rollback journal instead of write-ahead
        // logging.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns Global.DBVersion of the installed photos.db. It returns null when the file is
     * absent, cannot be opened, or the query throws SQLiteException (for example, when there is no
     * Global table). A null result makes upgradeDatabaseIfNeeded install the bundled copy from
     * scratch.
     */
    private Integer readOldVersion() {
        // check if exists old database
        if (!context.getDatabasePath(DB_NAME).exists()) {
            return null;
        }
        SQLiteDatabase oldDatabase;
        try {
            oldDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = oldDatabase.rawQuery("SELECT * FROM Global", null);
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("DBVersion"));
        } catch (SQLiteException e) {
            Log.e("UsersContentDB", "old version exc", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // This short-lived handle is closed in every case, before the upgrade copies or
            // replaces the file.
            oldDatabase.close();
        }
    }

    /**
     * Streams the photos.db asset to target in 10240-byte chunks, overwriting any existing file
     * there. An IOException from open, read or write propagates after both streams are closed.
     */
    private void copyDatabaseFromAssets(String target) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        // The helper opens or creates photos.db in the app's database directory, so that directory
        // exists before FileOutputStream writes the target file into it.
        getReadableDatabase();

        try {
            input = context.getAssets().open(DB_NAME);
            output = new FileOutputStream(target);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read = 0;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Deletes target first so renameTo moves source onto a free name.
     */
    private void replaceDatabaseFile(String target, String source) {
        File target_file = new File(target);
        target_file.delete();
        File source_file = new File(source);
        source_file.renameTo(new File(target));
    }

    /**
     * Opens the freshly copied bundled database at new_path and attaches the user's old file. It
     * then copies user rows into the bundled database with INSERT OR REPLACE, so an old row whose
     * key clashes with a bundled row overwrites it, while bundled rows missing from the old file
     * stay. The caller renames new_path over old_path afterwards.
     */
    private void migrateOldDatabase(String old_path, String new_path) throws IOException {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(new_path, null, SQLiteDatabase.OPEN_READWRITE);
        // A failed statement still closes the file.
        try {
        database.execSQL("ATTACH '" + old_path + "' AS oldDB");

        // add missing column ReportIssue
        execSQLSafely(database, "ALTER TABLE oldDB.Photos ADD COLUMN ReportIssue integer NOT NULL DEFAULT 0");

        // Copies every Photos column, including the local Liked, Reported and Sended flags, so
        // user actions survive the upgrade.
        database.execSQL("INSERT OR REPLACE INTO Photos(Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted) SELECT Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted FROM oldDB.Photos");
        database.execSQL("INSERT OR REPLACE INTO Categories(Id, Name) SELECT Id, Name FROM oldDB.Categories");
        database.execSQL("INSERT OR REPLACE INTO Remove(Id, Author, Deleted) SELECT Id, Author, Deleted FROM oldDB.Remove");
        database.execSQL("INSERT OR REPLACE INTO Upload(Author, Name, CategoryId, LocalPath, Accepted, Uploaded) SELECT Author, Name, CategoryId, LocalPath, Accepted, Uploaded FROM oldDB.Upload");
        // Global is updated rather than copied, so the bundled DBVersion stays until
        // upgradeDatabaseIfNeeded writes the asset version. If oldDB.Global has no row, the
        // subquery writes NULL.
        database.execSQL("UPDATE Global SET LastUpdate=(SELECT LastUpdate FROM oldDB.Global)");
        database.execSQL("UPDATE Global SET LocalAuthor=(SELECT LocalAuthor FROM oldDB.Global)");
        // Detached before close so the old file is released before replaceDatabaseFile deletes it.
        database.execSQL("DETACH oldDB");
        } finally {
            database.close();
        }
    }

    /**
     * Logs any SQLException instead of rethrowing it; the only caller is the ALTER in
     * migrateOldDatabase.
     */
    private void execSQLSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.i("execSQLSafely", "Exception: " + e);
        }
    }

    /**
     * Three cases. With no readable installed file, the asset copy goes straight to photos.db.
     * With an installed version 3 and asset version 5, the asset is copied to the temp file, user
     * rows are merged in, and the temp file replaces photos.db. With 5 and 5, or with an
     * unreadable asset version, no file changes. Only the first two cases write the asset version
     * into DBVersion.
     */
    public synchronized void upgradeDatabaseIfNeeded() throws IOException {
        Integer currentVersion = readOldVersion();
        Integer targetVersion = readAssetVersion();

        boolean upgradeSuccessful = false;

        if (currentVersion == null) {
            // install bundled database
            copyDatabaseFromAssets(databasePath);
            upgradeSuccessful = true;
        } else if ((targetVersion != null) && (targetVersion > currentVersion)) {
            copyDatabaseFromAssets(tempDatabasePath);
            migrateOldDatabase(databasePath, tempDatabasePath);
            replaceDatabaseFile(databasePath, tempDatabasePath);
            upgradeSuccessful = true;
        }
        // Opened after any file replacement so the shared handle points at the final photos.db.
        openDatabaseIfNeeded();
        if (upgradeSuccessful) {
            updateDbVersion(database, targetVersion);
        }
    }

    /**
     * Reads LocalAuthor from the first Global row; null when Global has no rows.
     */
    public synchronized String getLocalAuthor() {
        Cursor cursor = database.rawQuery("SELECT LocalAuthor FROM Global", null);
        if (cursor.moveToFirst()) {
            String result = cursor.getString(cursor.getColumnIndex("LocalAuthor"));
            cursor.close();
            return result;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Same pattern as getLocalAuthor for the LastUpdate column.
     */
    public synchronized String getLastUpdate() {
        Cursor cursor = database.rawQuery("SELECT LastUpdate FROM Global", null);
        if (cursor.moveToFirst()) {
            String result = cursor.getString(cursor.getColumnIndex("LastUpdate"));
            cursor.close();
            return result;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * No WHERE clause, so every Global row is updated; with no row nothing is stored.
     */
    public synchronized void setLocalAuthor(String localAuthor) {
        database.execSQL("UPDATE Global SET LocalAuthor=?", new String[] {
            localAuthor
        });
    }

    public synchronized void setLastUpdate(String lastUpdate) {
        database.execSQL("UPDATE Global SET LastUpdate=?", new String[] {
            lastUpdate
        });
    }

    /**
     * Returns all categories in the table's row order. The list is sized from getCount, and zero
     * rows give an empty list because the loop never runs.
     */
    public synchronized List<Category> getCategories() {
        Cursor cursor = database.rawQuery("SELECT * FROM Categories", null);

        int count = cursor.getCount();
        List<Category> result = new ArrayList<Category>(count);
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            result.add(new Category(cursor.getInt(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Name"))));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Only rows with Uploaded=0 are returned, so every PendingUpload built here reports not
     * uploaded.
     */
    public synchronized List<PendingUpload> getPendingUploads() {
        Cursor cursor = database.rawQuery("SELECT * FROM Upload WHERE Uploaded=?", new String[] {
            String.valueOf(0)
        });
        int count = cursor.getCount();
        List<PendingUpload> result = new ArrayList<PendingUpload>(count);
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            PendingUpload upload = new PendingUpload(
                cursor.getString(cursor.getColumnIndex("Author")),
                cursor.getString(cursor.getColumnIndex("Name")),
                cursor.getInt(cursor.getColumnIndex("CategoryId")),
                cursor.getString(cursor.getColumnIndex("LocalPath")),
                cursor.getInt(cursor.getColumnIndex("Accepted")) > 0,
                cursor.getInt(cursor.getColumnIndex("Uploaded")) > 0
            );
            result.add(upload);
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Only removal entries with Deleted=0 are returned; setRemovedDeleted(id, true) takes one out
     * of this list.
     */
    public synchronized List<PendingDeletion> getPendingRemovals() {
        Cursor cursor = database.rawQuery("SELECT * FROM Remove WHERE Deleted=?", new String[] {
            String.valueOf(0)
        });
        int count = cursor.getCount();
        List<PendingDeletion> result = new ArrayList<PendingDeletion>(count);
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            result.add(new PendingDeletion(
                cursor.getInt(cursor.getColumnIndex("Id")),
                cursor.getString(cursor.getColumnIndex("Author")),
                cursor.getInt(cursor.getColumnIndex("Deleted")) > 0
            ));
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Returns AuthorHash of the first row with that Id, or null when no photo has it.
     */
    public synchronized String getAuthorHash(int photoId) {
        Cursor query = database.rawQuery("SELECT AuthorHash FROM Photos WHERE Id=?", new String[] {
            String.valueOf(photoId)
        });
        if (query.moveToFirst()) {
            String result = query.getString(query.getColumnIndex("AuthorHash"));
            query.close();
            return result;
        } else {
            query.close();
            return null;
        }
    }

    /**
     * Returns null when the Id is not stored, rather than throwing as isFlagSet does.
     */
    public synchronized UsersContentPhoto getPhotoById(int id) {
        Cursor query = database.rawQuery("SELECT * FROM Photos WHERE Id=?", new String[] {
            String.valueOf(id)
        });
        UsersContentPhoto result = null;
        if (query.moveToFirst()) {
            result = cursorToPhoto(query);
        }
        query.close();

        return result;
    }

    public synchronized List<UsersContentPhoto> getLikedNotSentPhotos() {
        return queryPhotos("SELECT * FROM Photos WHERE Liked=? AND LikeSended=?", new String[] {
            String.valueOf(1), String.valueOf(0)
        }, null);
    }

    /**
     * Maps the current row without moving the cursor. Integer flag columns become true when
     * greater than 0, and ReportIssue stays an int. The cursor must carry every listed column, so
     * callers pass SELECT * results.
     */
    protected UsersContentPhoto cursorToPhoto(Cursor cursor) {
        return new UsersContentPhoto(
            cursor.getInt(cursor.getColumnIndex("Id")),
            cursor.getString(cursor.getColumnIndex("AuthorHash")),
            cursor.getString(cursor.getColumnIndex("Name")),
            cursor.getInt(cursor.getColumnIndex("CategoryId")),
            cursor.getInt(cursor.getColumnIndex("LikesCount")),
            cursor.getInt(cursor.getColumnIndex("Important")) > 0,
            cursor.getString(cursor.getColumnIndex("PublishDatetime")),
            cursor.getInt(cursor.getColumnIndex("Blocked")) > 0,
            cursor.getInt(cursor.getColumnIndex("Reported")) > 0,
            cursor.getInt(cursor.getColumnIndex("ReportIssue")),
            cursor.getInt(cursor.getColumnIndex("ReportSended")) > 0,
            cursor.getInt(cursor.getColumnIndex("Liked")) > 0,
            cursor.getInt(cursor.getColumnIndex("LikeSended")) > 0,
            cursor.getInt(cursor.getColumnIndex("Deleted")) > 0
        );
    }

    public synchronized boolean isReported(int photoId) {
        return isFlagSet("Reported", photoId);
    }

    public synchronized boolean isReportSent(int photoId) {
        return isFlagSet("ReportSended", photoId);
    }

    public synchronized List<UsersContentPhoto> getReportedNotSentPhotos() {
        return queryPhotos("SELECT * FROM Photos WHERE Reported=? AND ReportSended=?", new String[] {
            String.valueOf(1), String.valueOf(0)
        }, null);
    }

    public synchronized boolean isLikeSent(int photoId) {
        return isFlagSet("LikeSended", photoId);
    }

    public synchronized boolean isLiked(int photoId) {
        return isFlagSet("Liked", photoId);
    }

    public synchronized boolean isDeleted(int photoId) {
        return isFlagSet("Deleted", photoId);
    }

    /**
     * flagName is spliced into the SQL as a column name, so only the fixed column names used by
     * the callers belong here. A stored value of exactly 1 counts as set. A missing Id throws
     * SQLiteException instead of returning false.
     */
    protected boolean isFlagSet(String flagName, int photoId) throws SQLiteException {
        Cursor query = database.rawQuery("SELECT " + flagName + " FROM Photos WHERE Id=?", new String[] {
            String.valueOf(photoId)
        });
        if (query.moveToFirst()) {
            boolean result = query.getInt(query.getColumnIndex(flagName)) == 1;
            query.close();
            return result;
        } else {
            query.close();
            throw new SQLiteException("Is " + flagName + " enabled: Id=" + photoId + " not found in db");
        }
    }

    public synchronized boolean isRemoved(int photoId) {
        return hasRow(database.rawQuery("SELECT * FROM Remove WHERE Id=?", new String[] {
            String.valueOf(photoId)
        }));
    }

    public synchronized boolean existsByNameAndAuthor(String name, String author) {
        return hasRow(database.rawQuery("SELECT * FROM Photos WHERE Name=? AND AuthorHash=?", new String[] {
            name, author
        }));
    }

    public synchronized boolean uploadExists(String photoName) {
        return hasRow(database.rawQuery("SELECT * FROM Upload WHERE Name=?", new String[] {
            photoName
        }));
    }

    public synchronized boolean uploadExistsByNameAndAuthor(String photoName, String author) {
        return hasRow(database.rawQuery("SELECT * FROM Upload WHERE Name=? AND Author=?", new String[] {
            photoName, author
        }));
    }

    /**
     * Whether the query found a row; the cursor is closed.
     */
    private static boolean hasRow(Cursor query) {
        boolean found = query.moveToFirst();
        query.close();
        return found;
    }

    /**
     * Remarks: loads also containing elements to photos (do not clear given list!)
     */
    public synchronized void loadPhotosOrderedByLikes(boolean includeBlocked, boolean includeDeleted, Integer categoryId, int from,
        int count, String authorHash, List<UsersContentPhoto> photos) {
        loadPhotosPaged(includeBlocked, includeDeleted, "LikesCount", categoryId, from, count, authorHash, photos);
    }

    /**
     * Remarks: loads also containing elements to photos (do not clear given list!)
     */
    public synchronized void loadPhotosOrderedByPublishDate(boolean includeBlocked, boolean includeDeleted, Integer categoryId, int from,
        int count, String authorHash, List<UsersContentPhoto> photos) {
        loadPhotosPaged(includeBlocked, includeDeleted, "PublishDatetime", categoryId, from, count, authorHash, photos);
    }

    /**
     * Remarks: loads also containing elements to photos (do not clear given list!)
     */
    public synchronized void loadPhotos(boolean includeBlocked, boolean includeDeleted, List<UsersContentPhoto> photos) {
        // Blocked<=? works as a filter: passing 0 keeps only rows with Blocked 0, and passing 1
        // keeps rows with 0 or 1. Deleted follows the same rule. Results are appended in table
        // order.
        queryPhotos("SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=?", new String[] {
            String.valueOf(includeBlocked ? 1 : 0),
            String.valueOf(includeDeleted ? 1 : 0)
        }, photos);
    }

    /**
     * Remarks: loads also containing elements to photos (do not clear given list!)
     */
    public synchronized void loadPhotosByAuthor(boolean includeBlocked, boolean includeDeleted, String authorHash, List<UsersContentPhoto> photos) {
        queryPhotos("SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? AND AuthorHash=?", new String[] {
            String.valueOf(includeBlocked ? 1 : 0),
            String.valueOf(includeDeleted ? 1 : 0),
            authorHash
        }, photos);
    }

    /**
     * Matches by Id; with no matching Remove row nothing changes.
     */
    public synchronized void setRemovedDeleted(int photoId, boolean deleted) {
        database.execSQL("UPDATE Remove SET Deleted=? WHERE Id=?", new String[] {
            String.valueOf(deleted ? 1 : 0), String.valueOf(photoId)
        });
    }

    public synchronized void setLikeSent(int photoId, boolean value) {
        setPhotoFlag("LikeSended", photoId, value);
    }

    public synchronized void setLiked(int photoId, boolean value) {
        setPhotoFlag("Liked", photoId, value);
    }

    /**
     * Uploaded is always stored as 0 whatever the object says, so the new row shows up in
     * getPendingUploads until setUploaded marks it.
     */
    public synchronized void addUpload(PendingUpload upload) {
        database.execSQL("INSERT INTO Upload (Author, Name, CategoryId, LocalPath, Accepted, Uploaded) VALUES (?,?,?,?,?, ?)",
            new String[] {
                upload.getAuthor(), upload.getName(), String.valueOf(upload.getCategoryId()),
                upload.getLocalPath(), String.valueOf(upload.isAccepted() ? 1 : 0), String.valueOf(0)
            });
    }

    /**
     * Deleted starts at 0, so the entry appears in getPendingRemovals until setRemovedDeleted
     * marks it.
     */
    public synchronized void addRemovedEntry(PendingDeletion removal) {
        database.execSQL("INSERT INTO Remove (Id, Author, Deleted) VALUES (?,?,?)",
            new String[] {
                String.valueOf(removal.getId()), removal.getAuthor(), String.valueOf(0)
            });
    }

    /**
     * Keeps the locally stored report and like state of already known photos.
     *
     * @return true once all photos are saved
     */
    public synchronized boolean savePhotos(List<UsersContentPhoto> photos) {
        // All rows go in one transaction. An exception from any insert skips
        // setTransactionSuccessful, so endTransaction rolls back the whole batch and the exception
        // propagates. An empty list commits nothing and returns true.
        database.beginTransactionNonExclusive();
        try {
            for (UsersContentPhoto photo : photos) {
                String photoId = String.valueOf(photo.getId());

                // The subqueries run before the row is replaced, so Reported, ReportIssue,
                // ReportSended, Liked and LikeSended keep their stored values. Server fields come
                // from the object. For an Id not yet stored, those subqueries yield NULL. The 14
                // bound values follow the column order, with photoId repeated five times for the
                // subqueries.
                database.execSQL("INSERT OR REPLACE INTO Photos (Id, AuthorHash, Name, CategoryId, "
                                 + "LikesCount, Important, PublishDatetime, "
                                 + "Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted) "
                                 + "VALUES (?,?,?,?,?,?,?,?,(SELECT Reported FROM Photos WHERE Id=?),(SELECT ReportIssue FROM Photos WHERE Id=?),"
                                 + "(SELECT ReportSended FROM Photos WHERE Id=?),(SELECT Liked FROM Photos WHERE Id=?),"
                                 + "(SELECT LikeSended FROM Photos WHERE Id=?),?)",
                    new String[] {
                        photoId, photo.getAuthorHash(),
                        photo.getName(), String.valueOf(photo.getCategoryId()),
                        String.valueOf(photo.getLikesCount()), String.valueOf(photo.isImportant() ? 1 : 0),
                        photo.getPublishDatetime(),
                        String.valueOf(photo.isBlocked() ? 1 : 0),
                        photoId, photoId, photoId, photoId, photoId,
                        String.valueOf(photo.isDeleted() ? 1 : 0)
                    });
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Remarks: loads also containing elements to toContainPhotosIds (do not clear given list!)
     *
     * @param categoryId when not null then we include photos of given category only
     * @return List of part of photos Ids
     */
    public synchronized List<Integer> getPhotoIdsOrderedByLikes(boolean includeBlocked, boolean includeDeleted, Integer categoryId,
        String authorHash, Integer from, Integer count,
        List<Integer> toContainPhotosIds) {
        // Paging applies only when both from and count are non-null; otherwise every matching Id
        // is returned.
        return queryFilteredPhotoIds(includeBlocked, includeDeleted, "LikesCount", categoryId, authorHash, from, count, toContainPhotosIds);
    }

    /**
     * Remarks: loads also containing elements to toContainPhotosIds (do not clear given list!)
     *
     * @param categoryId when not null then we include photos of given category only
     * @return List of part of photos Ids
     */
    public synchronized List<Integer> getPhotoIdsOrderedByPublishDate(boolean includeBlocked, boolean includeDeleted, Integer categoryId,
        String authorHash, Integer from, Integer count,
        List<Integer> toContainPhotosIds) {
        return queryFilteredPhotoIds(includeBlocked, includeDeleted, "PublishDatetime", categoryId, authorHash, from, count, toContainPhotosIds);
    }

    /**
     * Fresh list each call, filled by loadPhotos in table order.
     */
    public synchronized List<UsersContentPhoto> getPhotos(boolean includeBlocked, boolean includeDeleted) {
        List<UsersContentPhoto> result = new ArrayList<UsersContentPhoto>();
        loadPhotos(includeBlocked, includeDeleted, result);
        return result;
    }

    public synchronized List<UsersContentPhoto> getPhotosByAuthor(boolean includeBlocked, boolean includeDeleted, String authorHash) {
        List<UsersContentPhoto> result = new ArrayList<UsersContentPhoto>();
        loadPhotosByAuthor(includeBlocked, includeDeleted, authorHash, result);
        return result;
    }

    public synchronized void setDeleted(int photoId, boolean value) {
        setPhotoFlag("Deleted", photoId, value);
    }

    public synchronized void setReportSent(int photoId, boolean value) {
        setPhotoFlag("ReportSended", photoId, value);
    }

    public synchronized void setReported(int photoId, boolean value) {
        setPhotoFlag("Reported", photoId, value);
    }

    /**
     * Matches by Name only, so every upload row with that name changes.
     */
    public synchronized void setUploaded(String photoName, boolean value) {
        database.execSQL("UPDATE Upload SET Uploaded=? WHERE Name=?", new String[] {
            String.valueOf(value ? 1 : 0), photoName
        });
    }

    /**
     * Like isFlagSet, splices flagName into the SQL as a column name. A missing Id updates no row
     * and raises no error.
     */
    protected void setPhotoFlag(String flagName, int photoId, boolean value) throws RuntimeException {
        database.execSQL("UPDATE Photos SET " + flagName + "=? WHERE Id=?",
            new String[] {
                String.valueOf(value ? 1 : 0), String.valueOf(photoId)
            });
    }

    /**
     * Stores the int unchanged; cursorToPhoto reads it back as an int rather than a flag.
     */
    public synchronized void setReportIssue(int photoId, int value) {
        database.execSQL("UPDATE Photos SET ReportIssue=? WHERE Id=?", new String[] {
            String.valueOf(value), String.valueOf(photoId)
        });
    }

    /**
     * @return part of photos Ids
     */
    protected synchronized List<Integer> queryFilteredPhotoIds(boolean includeBlocked, boolean includeDeleted, String orderProperty,
        Integer categoryId, String authorHash, Integer from, Integer count, List<Integer> photosIds) {
        // Arguments are appended in the same order as the placeholders they fill: the two include
        // filters, then the optional category and author, then the optional offset and count.
        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(includeBlocked ? 1 : 0));
        selectionArgs.add(String.valueOf(includeDeleted ? 1 : 0));

        String andCategoryId = categoryId != null ? "AND CategoryId=?" + " " : "";
        if (categoryId != null) {
            selectionArgs.add(String.valueOf(categoryId));
        }

        String andAuthorHash = authorHash != null ? "AND AuthorHash=?" + " " : "";
        if (authorHash != null) {
            selectionArgs.add(authorHash);
        }

        // LIMIT ?, ? means offset then row count, so from=20 and count=10 return the 21st to 30th
        // Ids in the chosen order.
        String limit = from != null && count != null ? " LIMIT ?, ?" : "";
        if (from != null && count != null) {
            selectionArgs.add(String.valueOf(from));
            selectionArgs.add(String.valueOf(count));
        }

        // Sorts descending on orderProperty, so the most liked or newest photos come first; rows
        // with equal values have no defined order.
        return queryPhotoIds("SELECT Id FROM Photos WHERE Blocked<=? AND Deleted<=? " + andCategoryId + andAuthorHash + "ORDER BY " + orderProperty + " DESC" + limit,
            selectionArgs.toArray(new String[selectionArgs.size()]), photosIds);
    }

    /**
     * Remarks: loads also containing elements to photosIds (do not clear given list!)
     *
     * @param photosIds if is null then if will be created new list
     */
    protected synchronized List<Integer> queryPhotoIds(String query, String[] selectionArgs, List<Integer> photosIds) {
        // Reads the Id column of each row and appends it. A null list is replaced by a new one
        // sized to the row count, and the list that was filled is returned.
        Cursor cursor = database.rawQuery(query, selectionArgs);
        int count = cursor.getCount();
        if (photosIds == null) {
            photosIds = new ArrayList<Integer>(count);
        }
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            photosIds.add(cursor.getInt(cursor.getColumnIndex("Id")));
            cursor.moveToNext();
        }
        cursor.close();

        return photosIds;
    }

    /**
     * Remarks: loads also containing elements to photos (do not clear given list!)
     */
    public synchronized void loadPhotosPaged(boolean includeBlocked, boolean includeDeleted, String orderProperty,
        Integer categoryId, int from, int count, String authorHash, List<UsersContentPhoto> photos) {
        // Unlike queryFilteredPhotoIds, paging is always applied because from and count are plain
        // ints. Category and author filters are added only when those arguments are non-null.
        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(includeBlocked ? 1 : 0));
        selectionArgs.add(String.valueOf(includeDeleted ? 1 : 0));

        String andCategoryId = categoryId != null ? "AND CategoryId=?" + " " : "";

        if (categoryId != null) {
            selectionArgs.add(String.valueOf(categoryId));
        }

        String andAuthorHash = authorHash != null ? "AND AuthorHash=?" + " " : "";

        if (authorHash != null) {
            selectionArgs.add(authorHash);
        }

        selectionArgs.add(String.valueOf(from));
        selectionArgs.add(String.valueOf(count));

        queryPhotos("SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? " + andCategoryId + andAuthorHash + "ORDER BY " + orderProperty + " DESC LIMIT ?, ?",
            selectionArgs.toArray(new String[selectionArgs.size()]), photos);
    }

    /**
     * Remarks: loads also containing elements to photos (do not clear given list!)
     *
     * @param photos if is null then if will be created new list
     */
    protected synchronized List<UsersContentPhoto> queryPhotos(String query, String[] selectionArgs, List<UsersContentPhoto> photos) {
        // Appends one UsersContentPhoto per row via cursorToPhoto. A null list is replaced by a
        // new one, and the list that was filled is returned.
        Cursor cursor = database.rawQuery(query, selectionArgs);
        int count = cursor.getCount();
        if (photos == null) {
            photos = new ArrayList<UsersContentPhoto>(count);
        }
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            photos.add(cursorToPhoto(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return photos;
    }

    @Override
    public synchronized void close() {
        // Closes the handle opened by openDatabaseIfNeeded, then lets the helper close any
        // database it opened itself.
        if (isDatabaseOpen()) {
            database.close();
        }
        super.close();
    }

    public synchronized void incrementLikesCount(int photoId) {
        // Adds one in SQL, so the read and the write happen in a single statement; a missing Id
        // changes nothing.
        database.execSQL("UPDATE Photos SET LikesCount=LikesCount+1 WHERE Id=?", new String[] { String.valueOf(photoId) });
    }

    /**
     * Runs without a transaction, so each insert commits on its own. A failure partway keeps the
     * categories written before it. An existing Id is replaced with the new name.
     */
    public synchronized void saveCategories(List<Category> categories) {
        for (Category category : categories) {
            database.execSQL("INSERT OR REPLACE INTO Categories (Id, Name) VALUES (?,?)",
                new String[] { String.valueOf(category.getId()), category.getName() });
        }
    }
}
