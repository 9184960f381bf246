/*
 * Renders the editor's effects onto a reused bitmap in a background task, builds a small thumbnail
 * and writes the image as a JPEG, leaving a CachedEntry in result that holds either a SaveResult
 * or a SaveException. doInBackground gets a target bitmap from the processor, resizes it to the
 * source, draws through EffectView.drawTattoos, then picks scoped storage on Android Q and later
 * or direct files on older versions. Both storage paths return null when nothing could be written,
 * which is turned into an error entry. A listener set with setListener before the task runs is
 * handed to the drawing step.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class SaveImageTask extends BitmapLoadTask {
	/**
	 * Parcelable carrier for the saved image's Uri, its pixel size and the thumbnail, so the
	 * outcome can be passed through a Bundle or Intent.
	 */
	public static class SaveResult implements Parcelable {
		public final Uri uri;
		public final int width;
		public final int height;
		public final Bitmap thumbnail;

		public SaveResult(Uri uri, int width, int height, Bitmap thumbnail) {
			this.uri = uri;
			this.width = width;
			this.height = height;
			this.thumbnail = thumbnail;
		}

		public static final Creator<SaveResult> CREATOR = new Creator<SaveResult>() {
			@Override
			public SaveResult createFromParcel(Parcel parcel) {
				return new SaveResult(parcel);
			}

			@Override
			public SaveResult[] newArray(int i) {
				return new SaveResult[i];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			// The write order (uri, width, height, thumbnail) must match the read order in the
			// Parcel constructor, or fields are read into the wrong slots.
			parcel.writeParcelable(uri, i);
			parcel.writeInt(width);
			parcel.writeInt(height);
			parcel.writeParcelable(thumbnail, i);
		}

		protected SaveResult(Parcel in) {
			uri = in.readParcelable(Uri.class.getClassLoader());
			width = in.readInt();
			height = in.readInt();
			thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
		}
	}

	protected BitmapInfo bitmapInfo;
	protected List<EffectEditorModel> effects;
	protected EffectFilter filter;
	protected BitmapProcessor processor;
	protected CropType cropType;
	protected Point thumbSize;
	protected SaveListener listener;

	public SaveImageTask(Context context, BitmapInfo bitmapInfo, List<EffectEditorModel> effects, BitmapProcessor processor, EffectFilter filter, CropType cropType) {
		// Defaults the thumbnail to fit inside a 256 by 256 box.
		this(context, bitmapInfo, effects, processor, filter, cropType, new Point(256, 256));
	}

	public SaveImageTask(Context context, BitmapInfo bitmapInfo, List<EffectEditorModel> effects, BitmapProcessor processor, EffectFilter filter, CropType cropType, Point thumbSize) {
		super(context, context.getString(R.string.save_wait));

		this.bitmapInfo = bitmapInfo;
		this.effects = effects;
		this.processor = processor;
		this.filter = filter;
		this.cropType = cropType;
		this.thumbSize = thumbSize;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Bitmap sourceBitmap = bitmapInfo.getBitmap();
		Bitmap bitmap = processor.obtainBitmap(sourceBitmap.getHeight(), sourceBitmap.getWidth(), sourceBitmap);
		// Records the size the processor handed out so the finally block can put the shared bitmap
		// back the way it was.
		Point original = new Point(bitmap.getWidth(), bitmap.getHeight());

		Bitmap thumbBitmap = null;
		try {

			// message is read by onProgressUpdate, which publishProgress runs on the UI thread, so
			// the wait text appears before the slow drawing starts.
			message = getSaveWaitMessage();
			publishProgress((Void) null);

			// reconfigure keeps the existing allocation; if the source needs more bytes than that
			// bitmap holds, Android throws, and the catch below turns it into a save error.
			bitmap.reconfigure(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());

			EffectView.drawTattoos(sourceBitmap, bitmap, bitmapInfo.getMatrix(), effects, filter, cropType, listener);
			thumbBitmap = createThumbnail(bitmap);

			Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

			CachedEntry savedResult;
			// Android Q and later go through the gallery helper; earlier versions write straight
			// to a file path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				savedResult = saveToScopedStorage(bitmap, compressFormat, thumbBitmap);
			} else {
				savedResult = saveToLegacyStorage(bitmap, compressFormat, thumbBitmap);
			}
			if (savedResult == null) {
				throw new Exception("Image could not be saved anywhere");
			} else {
				result = savedResult;
			}
		} catch (Throwable e) {
			// Throwable is caught so that out-of-memory errors also produce an error entry instead
			// of crashing the worker thread.
			result = handleSaveError(e, thumbBitmap);
			return null;
		} finally {
			// Restore the original size of the reused bitmap
			if (bitmap.getWidth() != original.x || bitmap.getHeight() != original.y) {
				// The size is restored with ARGB_8888 regardless of the source config.
				bitmap.reconfigure(original.x, original.y, Config.ARGB_8888);
			}
		}
		return null;
	}

	protected Bitmap createThumbnail(Bitmap bitmap) {
		try {
			Point size = new Point(bitmap.getWidth(), bitmap.getHeight());
			// Only shrinks, keeping the aspect ratio; for example, 1024x512 gives scale = max(4,
			// 2) = 4, so the thumbnail is 256x128, while a 200x100 image stays 200x100.
			if (size.x > thumbSize.x || size.y > thumbSize.y) {
				float scale = Math.max(size.x * 1.0f / thumbSize.x, size.y * 1.0f / thumbSize.y);
				size.set((int) (size.x / scale), (int) (size.y / scale));
			}
			Bitmap tmpThumb = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
			// createScaledBitmap can return the same instance when the size is unchanged; copying
			// keeps the thumbnail separate from the reused bitmap that is reconfigured in
			// doInBackground's finally.
			if (tmpThumb == bitmap) {
				tmpThumb = bitmap.copy(bitmap.getConfig(), false);
			}

			return tmpThumb;
		} catch (Exception e) {
			Log.e("SaveImageTask", "Exception while creating thumb", e);
		}
		return null;
	}

	protected String getSaveErrorMessage() {
		return context.getString(R.string.save_error);
	}

	protected String getSaveWaitMessage() {
		return context.getString(R.string.save_wait);
	}

	public SaveListener getListener() {
		return listener;
	}

	protected CachedEntry saveToScopedStorage(Bitmap bitmap, CompressFormat compressFormat, Bitmap thumbBitmap) {
		File imageFile = null;
		Uri uri = null;
		String extension = compressFormat == CompressFormat.PNG ? ".png" : ".jpg";
		imageFile = PhotoStorage.createFile(context, extension);
		if (imageFile == null) {
			return null;
		}

		try {
			// The gallery scan is skipped here because the file is either copied into the gallery
			// below or scanned explicitly if that copy fails.
			writeBitmap(context, bitmap, imageFile, compressFormat, false);
		} catch (IOException e) {
			imageFile.delete();
			return null;
		}
		String relativePath = PhotoStorage.getPublicRelativePath(context);
		String mimeType = compressFormat == CompressFormat.PNG ? "image/png" : "image/jpeg";
		try {
			uri = FileHelper.saveImageToScopedGallery(context, imageFile, relativePath, imageFile.getName(), mimeType);
		} catch (IOException e) {
			// Ignored, the local file is used below instead
		}
		// This entry is built with the second flag true, whereas handleSaveError passes false
		// along with an error message.
		CachedEntry result = new CachedEntry(true, true, null);
		if (uri == null) {
			// If the gallery insert failed or returned no Uri, the local file stays and its file
			// Uri is reported instead.
			uri = Uri.fromFile(imageFile); //Keep the local file
			FileHelper.scanMedia(context, imageFile); //Notify the gallery to sync
		} else {
			// Delete the local copy, the image is in the gallery now
			imageFile.delete();
		}
		result.setData(new SaveResult(uri, bitmap.getWidth(), bitmap.getHeight(), thumbBitmap));
		return result;
	}

	protected CachedEntry saveToLegacyStorage(Bitmap bitmap, CompressFormat compressFormat, Bitmap thumbBitmap) {
		String extension = compressFormat == CompressFormat.PNG ? ".png" : ".jpg";

		// Try the public file first and fall back to the local one
		File[] imageFiles = new File[]{
				PhotoStorage.createPublicFile(context, extension),
				PhotoStorage.createFile(context, extension),
		};
		// Tries the public file first, then the local one. Null files are skipped, the first
		// successful write returns, and a file whose write failed is deleted before the next is
		// tried.
		for (File file : imageFiles) {
			if (file != null) {
				try {
					writeBitmap(context, bitmap, file, compressFormat, true);
					SaveResult saveResult = new SaveResult(Uri.fromFile(file), bitmap.getWidth(), bitmap.getHeight(), thumbBitmap);
					CachedEntry result = new CachedEntry(true, true, null);
					result.setData(saveResult);
					return result;
				} catch (IOException e) {
					file.delete();
				}
			}
		}
		return null;
	}

	private File saveJpeg(Bitmap bitmap, File imageFile, boolean addToGallery) throws IOException {
		writeBitmap(context, bitmap, imageFile, CompressFormat.JPEG, addToGallery);
		return imageFile;
	}

	/**
	 * Compresses at quality 100. The stream is closed in finally with any close error ignored,
	 * while open or write IOExceptions reach the caller, which deletes the file. When addToGallery
	 * is set, the file is made world-readable and then passed to the media scan.
	 */
	public static void writeBitmap(Context context, Bitmap bitmap, File imageFile, CompressFormat compressFormat, boolean addToGallery) throws IOException {
		// now save and scan if needed
		OutputStream fOutputStream = null;
		try {
			fOutputStream = new FileOutputStream(imageFile);
			bitmap.compress(compressFormat, 100, fOutputStream);
			fOutputStream.flush();
			if (addToGallery) {
				imageFile.setReadable(true, false);
				FileHelper.scanMedia(context, imageFile.getAbsoluteFile());
			}
		} finally {
			try {
				fOutputStream.close();
			} catch (Throwable t) {
			}
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// callback may be unset, so progress is dropped rather than dereferenced.
		if (callback != null) {
			callback.onProgress(message, progress);
		}
	}

	/**
	 * Logs the error, recycles the thumbnail that will no longer be delivered, reports the error
	 * to the app logger and wraps it so the caller can read the cause from the entry's data.
	 */
	protected CachedEntry handleSaveError(Throwable t, Bitmap thumb) {
		Log.e("SaveImageTask", "Exception while saving", t);
		if (thumb != null) {
			thumb.recycle();
		}
		((TattooLibraryApp) context.getApplicationContext()).getLogger().log(t);
		CachedEntry result = new CachedEntry(true, false, getSaveErrorMessage());
		result.setData(new SaveException(t));
		return result;

	}

	public void setListener(SaveListener listener) {
		this.listener = listener;
	}

	/**
	 * Declared as an inner class, so each instance also holds a reference to its SaveImageTask.
	 */
	public class SaveException extends Exception {

		private static final long serialVersionUID = 1L;

		public SaveException(Throwable t) {
			super(t);
		}
	}
}
