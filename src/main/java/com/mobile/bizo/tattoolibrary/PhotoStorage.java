/*
 * Saves and finds result photos in two places: a public Pictures subfolder named after the app
 * label, and a private photos folder under filesDir. createFile and createPublicFile only pick an
 * unused, time-named path, and the caller writes the file. listAllPhotos merges both places into
 * one newest-first list, reading the public side through MediaStore from API 29 and from the
 * folder before that. migrateAndCleanup tidies the private folder and, from API 29, moves its
 * images into the shared collection through FileHelper.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Where the results are saved: the shared Pictures/<app name> collection (MediaStore from API 29,
 * the public folder before), or the app's own photos folder when that fails.
 */
public class PhotoStorage {

	protected static final String PHOTOS_DIR = "photos";

	protected static File getPhotosDir(Context context) {
		return new File(context.getFilesDir(), PHOTOS_DIR);
	}

	protected static File getPublicDir(Context context) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getAppFolderName(context));
	}

	protected static String getAppFolderName(Context context) {
		// The regex removes backslash, slash, colon, asterisk, question mark, quote, angle
		// brackets and pipe, so a label "A/B: C" becomes "AB C", usable both as a folder name and
		// inside the MediaStore relative path.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString().replaceAll("[\\\\/:*?\"<>|]", "");
	}

	public static String getPublicRelativePath(Context context) {
		// addMediaStorePhotos compares RELATIVE_PATH with "=", so this string, trailing slash
		// included, must match the stored value exactly, or the shared photos are not listed.
		return Environment.DIRECTORY_PICTURES + "/" + getAppFolderName(context) + "/";
	}

	/**
	 * A new file, named by the time, in the app's photos folder; null when the folder can't be made.
	 */
	public static File createFile(Context context, String extension) {
		return createFileIn(getPhotosDir(context), extension);
	}

	/**
	 * A new file in the public Pictures/<app name> folder; null when it can't be made (no shared
	 * storage, or no access to it).
	 */
	public static File createPublicFile(Context context, String extension) {
		// Without mounted shared storage, null is returned before any attempt to make the folder.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return createFileIn(getPublicDir(context), extension);
	}

	private static File createFileIn(File dir, String extension) {
		// An existing folder is used as is; otherwise mkdirs must succeed, so a plain file
		// standing where the folder should be also gives null.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		// Locale.US keeps the digits ASCII whatever the device locale; the pattern has one-second
		// resolution, so two saves in the same second get the same base name.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(dir, name + extension);
		// On a clash a counter is appended: IMG_x.jpg taken gives IMG_x_1.jpg, then IMG_x_2.jpg;
		// nothing is created here, the caller writes the file.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + extension);
		}
		return file;
	}

	/**
	 * Every saved photo, newest first: the shared collection's (the public folder's before API 29)
	 * and the app folder's.
	 */
	public static List<GalleryPhotos.Photo> listAllPhotos(Context context) {
		List<GalleryPhotos.Photo> photos = new ArrayList<>();
		// From API 29 the public folder's photos are the collection's rows
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			addMediaStorePhotos(context, photos);
		} else {
			addFilePhotos(getPublicDir(context), photos);
		}
		addFilePhotos(getPhotosDir(context), photos);
		// Arguments are compared in reverse, so larger dates come first: dates 5000 and 9000 sort
		// as 9000, 5000.
		Collections.sort(photos, new Comparator<GalleryPhotos.Photo>() {
			@Override
			public int compare(GalleryPhotos.Photo first, GalleryPhotos.Photo second) {
				return Long.compare(second.date, first.date);
			}
		});
		return photos;
	}

	private static void addMediaStorePhotos(Context context, List<GalleryPhotos.Photo> photos) {
		Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		Cursor cursor = null;
		try {
			// The projection's order fixes the column indexes read below: 0 is _ID and 1 is
			// DATE_ADDED.
			cursor = context.getContentResolver().query(collection,
					new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED},
					MediaStore.MediaColumns.RELATIVE_PATH + " = ?", new String[]{getPublicRelativePath(context)},
					MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				// DATE_ADDED is in seconds and lastModified in milliseconds, so multiplying by
				// 1000 lets both kinds sort together: 120 seconds becomes 120000. The item's
				// content URI is the collection URI with the row id appended.
				photos.add(new GalleryPhotos.Photo(ContentUris.withAppendedId(collection, cursor.getLong(0)), cursor.getLong(1) * 1000L));
			}
		} catch (RuntimeException e) {
			Log.e("PhotoStorage", "Cannot list the shared photos", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static void addFilePhotos(File dir, List<GalleryPhotos.Photo> photos) {
		// listFiles gives null when the folder is missing or unreadable; that folder then adds no
		// photos.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Zero-length files are skipped because failed saves leave them behind; only names
			// ending in .jpg or .png count, matched regardless of case.
			if (file.isFile() && file.length() > 0 && isImageName(file.getName())) {
				photos.add(new GalleryPhotos.Photo(Uri.fromFile(file), file.lastModified()));
			}
		}
	}

	private static boolean isImageName(String name) {
		String lowerName = name.toLowerCase(Locale.US);
		return lowerName.endsWith(".jpg") || lowerName.endsWith(".png");
	}

	/**
	 * Deletes the empty files failed saves leave in the app's folder, and from API 29 moves the
	 * photos kept there, when the shared collection refused them, into that collection.
	 */
	public static void migrateAndCleanup(Context context) {
		File[] files = getPhotosDir(context).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			// Empty files are deleted before the copy branch, so they are never moved into the
			// collection.
			if (file.length() == 0) {
				file.delete();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isImageName(file.getName())) {
				// The MIME type follows the extension: .png gives image/png, and .jpg gives
				// image/jpeg.
				String mimeType = file.getName().toLowerCase(Locale.US).endsWith(".png") ? "image/png" : "image/jpeg";
				try {
					// The local file is deleted only when the save returns non-null; on null or an
					// exception it stays, and the next call tries again. Before API 29 non-empty
					// files are left in place.
					if (FileHelper.saveImageToScopedGallery(context, file, getPublicRelativePath(context), file.getName(), mimeType) != null) {
						file.delete();
					}
				} catch (IOException | RuntimeException e) {
					Log.e("PhotoStorage", "Cannot move " + file + " to the shared photos", e);
				}
			}
		}
	}
}
