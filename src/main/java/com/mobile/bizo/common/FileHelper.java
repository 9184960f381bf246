/*
 * Bridges files and uris for media. It resolves a uri to a path, announces new or changed media so
 * that galleries pick them up, and copies an image into the shared collection on scoped storage.
 * Each method works on its own and none keeps state.
 */
package com.mobile.bizo.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

	/**
	 * The file path behind a file:// uri, or the one MediaStore keeps for a content:// uri; null
	 * when there is none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		// A file uri already holds the path; only content uris are looked up, and any other scheme
		// gives null.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		Cursor cursor = null;
		try {
			// Asks the provider for the DATA column alone; a provider may return no row, lack the
			// column, or throw.
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				return column >= 0 ? cursor.getString(column) : null;
			}
		} catch (RuntimeException e) {
			Log.w("FileHelper", "No path for " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static void scanMedia(Context context, File file) {
		// No mime types and no callback: the scan runs in the background and this method returns
		// at once.
		MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
	}

	/**
	 * A file:// uri is scanned; for a content:// uri its observers (e.g. galleries) are told that
	 * it changed.
	 */
	public static void scanMedia(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			scanMedia(context, new File(uri.getPath()));
		} else {
			// Every scheme other than file takes this path.
			context.getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * Copies the file into the shared images collection under relativePath (API 29+) and returns
	 * its new uri; null where there is no scoped storage or the collection refuses the row.
	 */
	public static Uri saveImageToScopedGallery(Context context, File file, String relativePath, String displayName, String mimeType) throws IOException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		// IS_PENDING hides the new row from other apps until its bytes are written.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
		if (uri == null) {
			return null;
		}
		boolean success = false;
		try {
			OutputStream output = resolver.openOutputStream(uri);
			if (output == null) {
				throw new IOException("Cannot write " + uri);
			}
			InputStream input = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} finally {
				input.close();
				output.close();
			}
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			// Clearing IS_PENDING publishes the finished image.
			resolver.update(uri, values, null, null);
			success = true;
			return uri;
		} finally {
			// On any exception, including a null output stream, the half-made row is deleted so no
			// empty image is left behind.
			if (!success) {
				resolver.delete(uri, null, null);
			}
		}
	}
}
