/*
 * Runs in the background to load a photo into a LoadResult. resolveUri first makes the uri local:
 * it downloads a remote photo or copies a picked one. decode then reads the bounds, picks a sample
 * size under the pixel cap and decodes. transform folds the EXIF orientation, the user rotation
 * and the scale to outputSize into one matrix and draws into a new bitmap only when that matrix is
 * not the identity. Every failure, including running out of memory, becomes an unsuccessful
 * CachedEntry carrying the loading_error text. The setters must be called before the task starts.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads a photo: a remote one into the cache file, a picked one copied into the copy file, then
 * decoded within the memory budget, turned upright by its EXIF orientation (applyRotation),
 * rotated by rotation and scaled to outputSize.
 */
public class LoadImageTask extends BitmapLoadTask {

	public static class LoadResult {
		public final Bitmap bitmap;
		public final BitmapProcessor processor;
		public final File file;

		public LoadResult(Bitmap bitmap, BitmapProcessor processor, File file) {
			this.bitmap = bitmap;
			this.processor = processor;
			this.file = file;
		}
	}

	protected Uri sourceUri;
	protected boolean applyRotation;
	/**
	 * A load for editing also gets a BitmapProcessor, which the rotate and save tasks draw into.
	 */
	protected boolean processorEnabled;
	protected boolean restoring;
	protected RotateBitmapTask.RotationAngle rotation;
	protected Point outputSize;
	protected File copyFile;
	protected File cacheFile;
	/**
	 * The local file behind the decoded uri; LoadResult reports it only when it still matches that
	 * uri.
	 */
	protected File localFile;

	public LoadImageTask(Uri uri, Context context, boolean applyRotation) {
		super(context, context.getString(R.string.loading_wait));
		this.sourceUri = uri;
		this.applyRotation = applyRotation;
		// Orientation correction and the processor are turned on together.
		this.processorEnabled = applyRotation;
	}

	public void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	public void setTargetSize(int width, int height) {
		outputSize = new Point(width, height);
	}

	public void setRotation(RotateBitmapTask.RotationAngle rotation) {
		this.rotation = rotation;
	}

	public void setCopyFile(File copyFile) {
		this.copyFile = copyFile;
	}

	public void setCacheFile(File cacheFile) {
		this.cacheFile = cacheFile;
	}

	public static InputStream openInputStream(Context context, Uri uri) throws IOException {
		InputStream input = context.getContentResolver().openInputStream(uri);
		// ContentResolver may return null, which is turned into FileNotFoundException so callers
		// handle only IOException.
		if (input == null) {
			throw new FileNotFoundException("Cannot open " + uri);
		}
		return input;
	}

	/**
	 * The uri to decode: a remote photo is downloaded into the cache file (null when that fails),
	 * a picked one is copied into the copy file, except when restoring, which reads the copy made
	 * before. A failed copy leaves the source uri.
	 */
	protected Uri resolveUri(Uri uri) {
		String scheme = uri.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) {
			if (cacheFile == null) {
				return null;
			}
			try {
				// An existing cache file is reused without downloading again.
				if (!cacheFile.exists()) {
					cacheFile.getParentFile().mkdirs();
					NetHelper.download(context, uri, cacheFile);
				}
				localFile = cacheFile;
				return Uri.fromFile(cacheFile);
			} catch (IOException e) {
				Log.e("LoadImageTask", "download failed", e);
				// The partial file is removed so that the exists check above does not reuse it on
				// the next attempt.
				cacheFile.delete();
				return null;
			}
		}
		// No copy is made when restoring or when the uri already is the copy file; both cases
		// decode the uri directly.
		if (copyFile != null && !restoring && !Uri.fromFile(copyFile).equals(uri)) {
			try {
				copy(uri, copyFile);
				localFile = copyFile;
				return Uri.fromFile(copyFile);
			} catch (IOException e) {
				Log.e("LoadImageTask", "copy failed", e);
				// After a failed copy the partial file is deleted, localFile stays unset, and the
				// source uri is decoded instead.
				copyFile.delete();
			}
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			// A file uri that is not copied is still recorded as local.
			localFile = new File(uri.getPath());
		}
		return uri;
	}

	private void copy(Uri uri, File file) throws IOException {
		// The parent folder must exist before FileOutputStream can create the file.
		file.getParentFile().mkdirs();
		InputStream input = openInputStream(context, uri);
		try {
			OutputStream output = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}

	protected boolean hasLocalFile(Uri uri) {
		return localFile != null && localFile.exists() && Uri.fromFile(localFile).equals(uri);
	}

	/**
	 * The rotation and mirroring that shows the image upright, from its EXIF orientation; identity
	 * when applyRotation is off or the image has none.
	 */
	protected Matrix getTransformMatrix(Context context, Uri uri, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		if (!applyRotation) {
			return matrix;
		}
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			InputStream input = openInputStream(context, uri);
			try {
				orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} finally {
				input.close();
			}
		} catch (IOException e) {
			Log.e("LoadImageTask", "cannot read EXIF", e);
		}
		// NORMAL, UNDEFINED and unknown values leave the identity. The flip cases mirror, and
		// TRANSPOSE and TRANSVERSE rotate first and then mirror horizontally.
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
		}
		return matrix;
	}

	protected CachedEntry createOutcome(boolean enabled, boolean successful, String message, LoadResult loadResult) {
		CachedEntry outcome = new CachedEntry(enabled, successful, message);
		outcome.setData(loadResult);
		return outcome;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Uri uri = resolveUri(sourceUri);
			if (uri == null) {
				throw new IOException("Cannot get " + sourceUri);
			}
			Bitmap bitmap = decode(uri);
			Bitmap transformed = transform(bitmap, uri);
			// The decoded bitmap is recycled only when transform drew a new one; an identity
			// transform returns the same object, which is then the result.
			if (transformed != bitmap) {
				bitmap.recycle();
			}
			// The processor wraps the final bitmap, so later drawing works on what was returned.
			result = createOutcome(true, true, null, new LoadResult(transformed,
					processorEnabled ? new BitmapProcessor(transformed) : null, hasLocalFile(uri) ? localFile : null));
		} catch (Exception | OutOfMemoryError e) {
			Log.e("LoadImageTask", "loading failed", e);
			result = createOutcome(true, false, context.getString(R.string.loading_error), null);
		}
		return null;
	}

	/**
	 * Decodes at the smallest power of two sample that keeps at least outputSize's pixels, and
	 * within the photo memory budget.
	 */
	private Bitmap decode(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		InputStream input = openInputStream(context, uri);
		try {
			BitmapFactory.decodeStream(input, null, options);
		} finally {
			input.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not a decodable image: " + uri);
		}
		long maxPixels = getMaxPixels();
		if (outputSize != null) {
			// The cap is just under four times the target pixels, since one more halving of each
			// side quarters the count. For example, a 1000x1000 target caps at 3,999,999 pixels.
			maxPixels = Math.min(maxPixels, 4L * outputSize.x * outputSize.y - 1);
		}
		// Math.max keeps the cap positive; a 0x0 target would otherwise give -1.
		options.inSampleSize = BitmapHelper.getMaxSizeSampleSize(options.outWidth, options.outHeight, Math.max(1, maxPixels));
		options.inJustDecodeBounds = false;
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// The bounds pass used up the first stream, so a new one is opened.
		input = openInputStream(context, uri);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			if (bitmap == null) {
				throw new IOException("Not a decodable image: " + uri);
			}
			return bitmap;
		} finally {
			input.close();
		}
	}

	/**
	 * A twelfth of the heap at 4 bytes a pixel, between 3 MB and 16 MB, as MainActivity sizes the
	 * reusable photo buffers.
	 */
	private static long getMaxPixels() {
		// For example, a 256 MB heap gives 21.3 MB, capped to 16 MB, which is 4,194,304 pixels. A
		// 64 MB heap gives 5,592,405 bytes, which is 1,398,101 pixels.
		long memory = Math.max(3 * 1024 * 1024L, Math.min(Runtime.getRuntime().maxMemory() / 12, 16 * 1024 * 1024L));
		return memory / 4;
	}

	private Bitmap transform(Bitmap bitmap, Uri uri) {
		Matrix transform = getTransformMatrix(context, uri, bitmap);
		if (rotation != null) {
			// The user rotation is applied after the EXIF correction.
			transform.postRotate(rotation.degrees);
		}
		RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rotated bounds give the size that the scale must fit.
		transform.mapRect(bounds);
		if (outputSize != null) {
			// Each axis is scaled separately to fill outputSize exactly, so the aspect ratio can
			// change. For example, 400x300 turned 90 degrees measures 300x400, and a 600x800
			// target scales both axes by 2.
			transform.postScale(outputSize.x / bounds.width(), outputSize.y / bounds.height());
		}
		bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// After rotation the bounds can start at negative coordinates. The canvas is translated by
		// -left and -top to bring them into the output.
		transform.mapRect(bounds);
		if (transform.isIdentity()) {
			return bitmap;
		}
		int width = outputSize != null ? outputSize.x : Math.round(bounds.width());
		int height = outputSize != null ? outputSize.y : Math.round(bounds.height());
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.translate(-bounds.left, -bounds.top);
		canvas.concat(transform);
		canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		// Detaches the output from the canvas once drawing is done.
		canvas.setBitmap(null);
		return output;
	}
}
