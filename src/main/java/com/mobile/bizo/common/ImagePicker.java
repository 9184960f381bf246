/*
 * Builds the intents that can supply an image and reads the picked image back from the activity
 * result. getPickImageIntents empties the fixed camera file, and getImageUriFromResult falls back
 * to that same file when the result has no data uri, so the two belong around one pick in that
 * order.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The intents that give an image: the camera (its photo goes to one file, shared through the
 * FileProvider authority given) and the gallery pickers.
 */
public class ImagePicker {

	protected static final String CAMERA_DIR = "cameraPictures";
	protected static final String CAMERA_FILE = "picker_camera.jpg";

	/**
	 * The one path both methods share; every pick writes to and reads from it.
	 */
	protected static File getCameraFile(Activity activity) {
		return new File(new File(activity.getFilesDir(), CAMERA_DIR), CAMERA_FILE);
	}

	public static List<Intent> getPickImageIntents(Activity activity, String cameraFileProviderAuthority) {
		List<Intent> result = new ArrayList<Intent>();

		// A photo left from an earlier pick must not pass for this one's result
		File cameraFile = getCameraFile(activity);
		// Creates the cameraPictures directory so the camera app has somewhere to write the photo.
		cameraFile.getParentFile().mkdirs();
		cameraFile.delete();
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, cameraFileProviderAuthority, cameraFile));
		// The camera app writes the photo through a content uri into app-private storage, so it
		// needs write permission on that uri.
		camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		result.add(camera);

		result.add(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

		Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
		getContent.setType("image/*");
		getContent.addCategory(Intent.CATEGORY_OPENABLE);
		result.add(getContent);
		return result;
	}

	/**
	 * The picked image: the result's data uri from a gallery, else the camera's photo file; null
	 * when the pick was cancelled or gave nothing.
	 */
	public static Uri getImageUriFromResult(Activity activity, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		if (data != null && data.getData() != null) {
			return data.getData();
		}
		File cameraFile = getCameraFile(activity);
		// File.length() is 0 both for an empty file and a missing one, so a camera closed without
		// a photo gives null.
		return cameraFile.length() > 0 ? Uri.fromFile(cameraFile) : null;
	}
}
