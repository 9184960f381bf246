/*
 * Holds the uri and date of one saved photo and loads the whole list through PhotoStorage for the
 * gallery screen.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * The photos the gallery screen shows: the saved results, newest first.
 */
public class GalleryPhotos {

	public static class Photo {
		public final Uri uri;
		public final long date;

		public Photo(Uri uri, long date) {
			this.uri = uri;
			this.date = date;
		}
	}

	public static List<Photo> loadPhotos(Context context) {
		return PhotoStorage.listAllPhotos(context);
	}
}
