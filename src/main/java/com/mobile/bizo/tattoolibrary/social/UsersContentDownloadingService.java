/*
 * Runs as an androidx.work worker that syncs user photos with a remote server. It pushes locally
 * queued uploads, likes and deletions, pulls categories and photo metadata changed since the last
 * sync, and then sends queued reports. Every request goes to a script under the app's server URL
 * and carries an h parameter that hashWithSalt computes over the request's key values. Local state
 * lives in the UsersContentDb reached through getDatabase, and each item is flagged as sent only
 * after the server replies "ok", so failed items are retried on the next run. The
 * ConfigDataManager download-in-progress flag makes a run skip the metadata download while it is
 * set. Static helpers also build signed photo, thumbnail and icon URLs and fetch author data for
 * callers outside the worker.
 */
package com.mobile.bizo.tattoolibrary.social;

import app.config.CodeHelpers;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersContentDownloadingService extends ContentDownloadingService {

	/**
	 * Keys read from each photo object that getPhotosPart.py returns, used in fetchPhotosPage.
	 */
	private static final String PHOTO_ID_KEY = "id";
	private static final String PHOTO_AUTHOR_HASH_KEY = "authorHash";
	private static final String PHOTO_NAME_KEY = "name";
	private static final String PHOTO_CATEGORY_ID_KEY = "categoryId";
	private static final String LIKES_COUNT_KEY = "likesCount";
	private static final String PUBLISH_DATETIME_KEY = "publishDatetime";

	/**
	 * Integer flags where any value above zero means true. deleted is optional and defaults to 0.
	 */
	private static final String IMPORTANT_KEY = "important";
	private static final String BLOCKED_KEY = "blocked";
	private static final String DELETED_KEY = "deleted";
	
	private static final String CATEGORY_ID_KEY = "id";
	private static final String CATEGORY_NAME_KEY = "name";

	/**
	 * Keys for the author objects from getAuthor.py and getAuthorRanks.py. Of these, only me is
	 * optional.
	 */
	private static final String RANK_KEY = "rank";
	private static final String AUTHOR_NAME_KEY = "name";
	private static final String PHOTO_URI_KEY = "photoUri";
	private static final String ALL_LIKES_COUNT_KEY = "allLikesCount";
	private static final String AUTHOR_HASH_KEY = "authorHash";
	private static final String ME_KEY = "me";

	/**
	 * Charset given to URLEncoder for query values that may contain reserved characters.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * Passed as the quality argument to Bitmap.compress for every upload, whatever the app's
	 * thumbnail format is. Lossless formats such as PNG ignore it.
	 */
	private static final int JPEG_QUALITY = 80;
	/**
	 * Pixel budget of 921,600 that compressPhoto uses to choose a power-of-two downsampling
	 * factor.
	 */
	private static final int MAX_PIXELS = 960 * 960;
	/**
	 * Photo page size. A page shorter than this ends the paging loop in startWork.
	 */
	private static final int PAGE_SIZE = 2000;

	/**
	 * Offset of the first photo page.
	 */
	public static final int INITIAL_COUNT = 0;

	public UsersContentDownloadingService(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * The addPhoto.py signature is the salted hash of the author hash followed directly by the
	 * photo name, taken before the name is URL-encoded.
	 */
	private static String signPhotoUpload(String authorHash, String name) {
		String pp = authorHash + name;
		String result = hashWithSalt(pp);

		return result;
	}

	/**
	 * Returns null when the server sends an empty array. Otherwise it builds the author from the
	 * first element only, with rank -1 and me false, because getAuthor.py sends neither. Network
	 * and parse errors are rethrown as RuntimeException.
	 */
	public static UsersContentAuthor fetchAuthor(TattooLibraryApp app, String authorHash) {
		String h = signAuthorHash(authorHash);
		String query = String.format(Locale.US, "%s/%s?authorHash=%s&h=%s", getServerUrl(app), "getAuthor.py", authorHash, h);

		String jsonString;
		try {
			jsonString = fetchText(query);
		} catch (IOException e) {
			String errorMsg = "Error while obtaining author from server";
			throw new RuntimeException(errorMsg, e);
		}

		UsersContentAuthor result;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			if (jsonArray.length() > 0) {
				JSONObject jsonAuthor = jsonArray.getJSONObject(0);

				String apiAuthorHash = jsonAuthor.getString(AUTHOR_HASH_KEY);
				int allLikesCount = jsonAuthor.getInt(ALL_LIKES_COUNT_KEY);
				String name = jsonAuthor.getString(AUTHOR_NAME_KEY);
				String photoUri = jsonAuthor.getString(PHOTO_URI_KEY);

				result = new UsersContentAuthor(-1, name, photoUri, allLikesCount, apiAuthorHash, false);
			} else {
				result = null;
			}
		} catch (JSONException e) {
			String errorMsg = "Error while parsing author info";
			throw new RuntimeException(errorMsg, e);
		}

		return result;
	}

	private static String signAuthorHash(String authorHash) {
		return hashWithSalt(authorHash);
	}

	/**
	 * Sends the author's hash, name and photo URI, signed together, and maps every element of the
	 * returned array to a UsersContentAuthor in server order. An empty array gives an empty list.
	 */
	public static ArrayList<UsersContentAuthor> fetchAuthorRanks(TattooLibraryApp app, String author, String authorName, String authorPhotoUri) {
		String query;
		try {
			// The signature is taken over the raw values, and only afterwards are the values
			// URL-encoded for the query string.
			String h = signAuthorParams(author, authorName, authorPhotoUri);

			String ha = URLEncoder.encode(author, ENCODING);
			String na = URLEncoder.encode(authorName, ENCODING);
			String pu = URLEncoder.encode(authorPhotoUri, ENCODING);

			query = String.format(Locale.US, "%s/%s?author=%s&name=%s&photoUri=%s&h=%s", getServerUrl(app), "getAuthorRanks.py", ha, na, pu, h);
		} catch (IOException e) {
			String errorMsg = "Error while obtaining ranking from server";
			throw new RuntimeException(errorMsg, e);
		}

		String jsonString;
		try {
			jsonString = fetchText(query);
		} catch (IOException e) {
			String errorMsg = "Error while obtaining ranking from server";
			throw new RuntimeException(errorMsg, e);
		}

		ArrayList<UsersContentAuthor> result;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = new ArrayList<UsersContentAuthor>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonAuthor = jsonArray.getJSONObject(i);

				int rank = jsonAuthor.getInt(RANK_KEY);
				String apiAuthorHash = jsonAuthor.getString(AUTHOR_HASH_KEY);
				int allLikesCount = jsonAuthor.getInt(ALL_LIKES_COUNT_KEY);
				String name = jsonAuthor.getString(AUTHOR_NAME_KEY);
				String photoUri = jsonAuthor.getString(PHOTO_URI_KEY);
				// me is true for any positive value and false when the key is missing.
				boolean isMe = jsonAuthor.optInt(ME_KEY, 0) > 0;

				result.add(new UsersContentAuthor(rank, name, photoUri, allLikesCount, apiAuthorHash, isMe));
			}
		} catch (JSONException e) {
			String errorMsg = "Error while parsing ranking info";
			throw new RuntimeException(errorMsg, e);
		}

		return result;
	}

	private static String signAuthorParams(String author, String authorName, String authorPhotoUri) {
		String pp = CodeHelpers.concatThree(author, authorName, authorPhotoUri);
		String result = hashWithSalt(pp);

		return result;
	}

	/**
	 * Builds a URL without making any request, with h signing the category id. photoUrl and
	 * thumbnailUrl use the same id-signing scheme.
	 */
	public static String categoryIconUrl(TattooLibraryApp app, int categoryId) {
		String result = String.format(Locale.US, "%s/%s?id=%s&h=%s", getServerUrl(app), "categoryIcon.py", String.valueOf(categoryId), signId(categoryId));

		return result;
	}

	private static String signDatetime(String datetimeString) {
		String ss = hashWithSalt(datetimeString);

		return ss;
	}

	/**
	 * Every signature goes through here: the input is placed between a fixed prefix and suffix,
	 * and HashHelper's MD5 of the result is returned. Identical inputs always give identical
	 * signatures.
	 */
	private static String hashWithSalt(String s) {
		String ss = HashHelper.calculateMD5("SALT_PREFIX_PLACEHOLDER" + s + "SALT_SUFFIX_PLACEHOLDER");

		return ss;
	}

	private static String signId(int id) {
		String ss = hashWithSalt(String.valueOf(id));

		return ss;
	}

	public static String photoUrl(TattooLibraryApp app, int photoId) {
		String resultUrl = String.format(Locale.US, "%s/%s?id=%s&h=%s", getServerUrl(app), "photo.py", String.valueOf(photoId), signId(photoId));

		return resultUrl;
	}

	protected static String getServerUrl(TattooLibraryApp app) {
		String url = app.getUsersContentServerUrl();

		return url;
	}

	public static String thumbnailUrl(TattooLibraryApp app, int photoId) {
		String resultUrl = String.format(Locale.US, "%s/%s?id=%s&h=%s", getServerUrl(app), "thumb.py", String.valueOf(photoId), signId(photoId));

		return resultUrl;
	}

	/**
	 * Makes a blocking GET with 5 s connect and read timeouts. It returns the body with lines
	 * joined by "\n" and no trailing newline, so a one-line "ok" reply compares equal to "ok".
	 */
	protected static String fetchText(String url) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try {
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();

			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// notFirst puts the separator only between lines, never before the first one.
			boolean notFirst = false;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (notFirst) {
					sb.append("\n");
				} else {
					notFirst = true;
				}

				sb.append(line);
			}
		} finally {
			// Close failures are swallowed so they never replace an exception from the request
			// itself.
			try {
				reader.close();
			} catch (Exception e) {
				// Ignore
			}
		}

		return sb.toString();
	}

	/**
	 * Sends each reported but unsent photo, with its issue code, to report.py. Only a failure to
	 * read the list escapes; an error for a single photo is logged and the loop moves on.
	 */
	protected void reportPhotos() throws RuntimeException {
		List<UsersContentPhoto> notSentReportedPhotos;
		try {
			notSentReportedPhotos = getDatabase().getReportedNotSentPhotos();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to report", e);
		}

		for (UsersContentPhoto photo : notSentReportedPhotos) {
			int photoId = photo.getId();
			int reportIssue = photo.getReportIssue();

			try {
				String serverUrl = getContextServerUrl();
				String query = String.format(Locale.US, "%s/%s?id=%s&issue=%d&h=%s", serverUrl, "report.py", String.valueOf(photoId), reportIssue, signId(photoId));

				String result = fetchText(query);
				// The photo is marked sent only when the body is "ok". Any other reply is thrown
				// into the catch below, so it is logged like a network error and the photo stays
				// pending for the next run.
				if ("ok".equalsIgnoreCase(result)) {
					getDatabase().setReportSent(photoId, true);
				} else {
					String errorMsg = "Error while reporting photo, server returned: " + result;
					throw new RuntimeException(errorMsg);
				}
			} catch (Throwable e) {
				String errorMsg = "Error while reporting photo";
				Log.e("UsersContentDownloadingService", errorMsg, e);
			}
		}
	}

	/**
	 * Posts each pending upload as the compressed image body of an addPhoto.py request and returns
	 * how many the server accepted. A failure on one photo is logged and skipped, so the count can
	 * be lower than the list size.
	 */
	protected int uploadPhotos() throws RuntimeException {
		List<PendingUpload> pendingUploads;
		try {
			pendingUploads = getDatabase().getPendingUploads();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to upload", e);
		}

		int uploadedCount = 0;
		for (PendingUpload pupload : pendingUploads) {
			DataOutputStream outputStream = null;
			BufferedReader reader = null;
			HttpURLConnection httpConnection = null;

			try {
				Bitmap.CompressFormat thumbnailFormat = ((TattooLibraryApp) getApplicationContext()).getThumbnailFormat();
				// The local path is parsed as a URI, read through the ContentResolver in
				// compressPhoto, and encoded in the app's thumbnail format.
				byte[] bytes = compressPhoto(Uri.parse(pupload.getLocalPath()), thumbnailFormat);

				String h = signPhotoUpload(pupload.getAuthorHash(), pupload.getName());

				String authorHash = pupload.getAuthorHash();

				String na = URLEncoder.encode(pupload.getName(), ENCODING);

				String serverUrl = getContextServerUrl();
				// accepted is sent as 1 or 0. The name is URL-encoded here, while h was computed
				// from the raw name.
				String query = String.format(Locale.US, "%s/%s?author=%s&name=%s&categoryId=%d&accepted=%d&h=%s", serverUrl, "addPhoto.py", authorHash, na, pupload.getCategoryId(), (pupload.isAccepted() ? 1 : 0), h);

				URL url = new URL(query);
				httpConnection = (HttpURLConnection) url.openConnection();

				// Init
				httpConnection.setUseCaches(false);
				// setDoOutput lets the connection carry a request body, which is written before
				// the response is read.
				httpConnection.setDoOutput(true);
				httpConnection.setRequestMethod("POST");

				// Post image content
				try {
					outputStream = new DataOutputStream(httpConnection.getOutputStream());
					outputStream.write(bytes);
					outputStream.flush();
				} finally {
					try {
						outputStream.close();
					} catch (Exception e) {
						// Ignore
					}
				}

				// Get reply
				StringBuilder responseBuilder = new StringBuilder();
				try {
					// Opening the input stream sends the request and waits for the reply. No
					// timeouts are set on this connection, unlike in fetchText.
					reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
					boolean notFirst = false;

					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						if (notFirst) {
							responseBuilder.append("\n");
						} else {
							notFirst = true;
						}

						responseBuilder.append(line);
					}
				} finally {
					try {
						reader.close();
					} catch (Exception e) {
						// Ignore
					}
				}
				String response = responseBuilder.toString();

				if ("ok".equalsIgnoreCase(response)) {
					// Only photos the server accepted add to the count, and startWork uses that
					// count to force a download.
					getDatabase().setUploaded(pupload.getName(), true);
					uploadedCount++;
				} else {
					String errorMsg = "Error while uploading photo, server returned: " + response;
					throw new RuntimeException(errorMsg);
				}
			} catch (Throwable e) {
				String errorMsg = "Error while uploading photo";
				Log.e("UsersContentDownloadingService", errorMsg, e);
			} finally {
				try {
					// Disconnect runs for every photo, whether it succeeded or not, and any
					// exception it throws is ignored.
					httpConnection.disconnect();
				} catch (Exception e) {
					// Ignore
				}
			}
		}

		return uploadedCount;
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getHelperCreator() {
		return UsersContentHelper.CREATOR;
	}

	/**
	 * Decodes the image twice: first for its bounds only, then with a power-of-two inSampleSize
	 * that brings it near MAX_PIXELS. It then compresses the bitmap into a byte array. It throws
	 * if either decode fails and releases the bitmap and the streams in every case.
	 */
	protected byte[] compressPhoto(Uri photoUri, Bitmap.CompressFormat format) throws IOException {
		byte[] bytes;
		Bitmap b = null;
		ByteArrayOutputStream o = null;

		InputStream inStream = null;
		try {
			ContentResolver resolver = getApplicationContext().getContentResolver();
			// decode image size
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inJustDecodeBounds = true;
			inStream = resolver.openInputStream(photoUri);
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated. This consumes the stream, so a fresh one is opened for the second
			// decode.
			BitmapFactory.decodeStream(inStream, null, o2);
			try {
				inStream.close();
			} catch (Throwable t) {
				// Ignore
			}

			// A size that is not positive means the data could not be read as an image.
			if ((o2.outWidth <= 0) || (o2.outHeight <= 0)) {
				throw new RuntimeException("Bitmap decoding has failed");
			}

			// Find the correct scale value. It should be the power of 2.
			int scaleF = (int) Math.max(1, Math.pow(2, Math.floor(Util.log2(Math.sqrt((o2.outWidth * o2.outHeight) / (double) MAX_PIXELS)))));

			// decode with inSampleSize
			o2.inJustDecodeBounds = false;
			// The factor is 2 raised to the floored base-2 log of the linear shrink needed, and
			// never less than 1. For example, a 3000x2000 image has about 6.5 times MAX_PIXELS;
			// the square root, 2.55, floors to a factor of 2, giving 1500x1000. Because of the
			// floor, the result can stay above MAX_PIXELS, but it is always under four times it.
			o2.inSampleSize = scaleF;
			inStream = resolver.openInputStream(photoUri);
			b = BitmapFactory.decodeStream(inStream, null, o2);
			if (b == null) {
				throw new RuntimeException("Bitmap decoding has failed");
			}

			o = new ByteArrayOutputStream();
			b.compress(format, JPEG_QUALITY, o);

			bytes = o.toByteArray();
		} finally {
			// Each cleanup step is guarded on its own, so one null or failing resource does not
			// skip the others.
			try {
				o.close();
			} catch (Exception e) {
				// Ignore
			}
			try {
				b.recycle();
			} catch (Exception e) {
				// Ignore
			}
			try {
				inStream.close();
			} catch (Throwable t) {
				// Ignore
			}
		}

		return bytes;
	}

	/**
	 * Calls delete.py for each pending deletion with the stored author hash. A deletion is marked
	 * done only on "ok"; any other outcome is logged and stays pending.
	 */
	protected void deletePhotos() throws RuntimeException {
		List<PendingDeletion> pendingRemovals;
		try {
			pendingRemovals = getDatabase().getPendingRemovals();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to delete", e);
		}

		for (PendingDeletion pd : pendingRemovals) {
			int photoId = pd.getId();

			try {
				String serverUrl = getContextServerUrl();
				String query = String.format(Locale.US, "%s/%s?id=%s&author=%s&h=%s", serverUrl, "delete.py", String.valueOf(photoId), pd.getAuthorHash(), signId(photoId));

				String result = fetchText(query);
				if ("ok".equalsIgnoreCase(result)) {
					getDatabase().setRemovedDeleted(photoId, true);
				} else {
					String errorMsg = "Error while deleting photos, server returned: " + result;
					throw new RuntimeException(errorMsg);
				}
			} catch (Throwable e) {
				String errorMsg = "Error while deleting photo";
				Log.e("UsersContentDownloadingService", errorMsg, e);
			}
		}
	}

	/**
	 * Asks the server for its current time as raw text. startWork stores this value as the next
	 * lastUpdate.
	 */
	protected String fetchCurrentDatetime() throws RuntimeException {
		String serverUrl = getContextServerUrl();
		String query = String.format(Locale.US, "%s/%s", serverUrl, "currentDatetime.py");

		String result;
		try {
			result = fetchText(query);
		} catch (IOException e) {
			String errorMsg = "Error while getting current datetime from server";
			throw new RuntimeException(errorMsg, e);
		}

		return result;
	}

	/**
	 * The application context has to be a TattooLibraryApp, or the cast throws.
	 */
	protected UsersContentDb getDatabase() {
		Context ctx = getApplicationContext();

		return ((TattooLibraryApp) ctx).getUsersContentDb();
	}

	/**
	 * Fetches the categories changed since modifyDatetime, with h signed over the unencoded
	 * datetime. Each element needs an int id and a name, and a missing key fails the whole list.
	 */
	protected List<Category> fetchCategories(String modifyDatetime) throws RuntimeException {
		String query;
		try {
			String encodedDatetime = URLEncoder.encode(modifyDatetime, ENCODING);
			String h = signDatetime(modifyDatetime);

			String serverUrl = getContextServerUrl();
			query = String.format(Locale.US, "%s/%s?modifyDatetime=%s&h=%s", serverUrl, "getCategories.py", encodedDatetime, h);
		} catch (IOException e) {
			String errorMsg = "Error while obtaining categories info from server";
			throw new RuntimeException(errorMsg, e);
		}

		String jsonString;
		try {
			jsonString = fetchText(query);
		} catch (IOException e) {
			String errorMsg = "Error while obtaining categories info from server";
			throw new RuntimeException(errorMsg, e);
		}

		List<Category> result;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = new ArrayList<Category>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonCategory = jsonArray.getJSONObject(i);

				int id = jsonCategory.getInt(CATEGORY_ID_KEY);
				String name = jsonCategory.getString(CATEGORY_NAME_KEY);
				result.add(new Category(id, name));
			}
		} catch (JSONException e) {
			String errorMsg = "Error while parsing categories info";
			throw new RuntimeException(errorMsg, e);
		}

		return result;
	}

	/**
	 * Returns the future at once and does the work on a new plain thread, which completes it. The
	 * result is Success whenever a helper is present, even if every step failed; the real outcome
	 * goes to helper.onDownloadFinished.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		final SettableFuture<ListenableWorker.Result> futureResult = SettableFuture.create();

		final Application app = (Application) getApplicationContext();

		final ContentHelper helper = getContentHelper(this.extras);
		// Without a helper in the extras there is no ConfigDataManager and no update check, so the
		// work fails right away.
		if (helper == null) {
			Log.e("UsersContentDownloadingService", "No ContentHelper in job's extras, aborting");
			futureResult.set(new ListenableWorker.Result.Failure());
			return futureResult;
		}

		final ConfigDataManager cdm = helper.getConfigDataManager(app);
		// The steps run in a fixed order, upload, like, delete, download, report, each in its own
		// try so that one failure does not stop the next.
		new Thread(new Runnable() {
			@SuppressLint("RestrictedApi")
            @Override
			public void run() {
				int uploadCount = 0;
				try {
					uploadCount = uploadPhotos();
				} catch (Throwable e) { // Just log
					Log.e("UsersContentDownloadingService", "Error while uploading photos", e);
				}

				try {
					likePhotos();
				} catch (Throwable e) { // Just log
					Log.e("UsersContentDownloadingService", "Error while liking photos", e);
				}

				try {
					deletePhotos();
				} catch (Throwable e) { // Just log
					Log.e("UsersContentDownloadingService", "Error while deleting photos", e);
				}

				boolean downloadSuccessful = false;
				// A download runs when at least one photo was just uploaded or the helper reports
				// an update is due, and only while no other download holds the flag.
				if ((uploadCount > 0) || helper.isUpdateNeeded(app)) {
					if (!cdm.isDownloadInProgress()) {
						cdm.setDownloadInProgress(true);
						String currentDatetime;
						try {
							// The server time is read before any data, so changes made during this
							// download are newer than the stored stamp and are fetched again next
							// time.
							currentDatetime = fetchCurrentDatetime();

							String lastUpdate = getDatabase().getLastUpdate();

							List<Category> categories = fetchCategories(lastUpdate);
							getDatabase().saveCategories(categories);

							List<UsersContentPhoto> photos;
							int currentCount = INITIAL_COUNT;
							// Pages are requested until one comes back short. For example, 4500
							// changed photos give pages of 2000, 2000 and 500, while exactly 4000
							// needs a third, empty request.
							do {
								photos = fetchPhotosPage(lastUpdate, currentCount, PAGE_SIZE);
								getDatabase().savePhotos(photos);
								currentCount += photos.size();
							} while (photos.size() >= PAGE_SIZE);

							// Update current update datetime
							getDatabase().setLastUpdate(currentDatetime);

							// lastUpdate advances only after every page is saved. A failure
							// partway keeps the old stamp, and the next run refetches from it.
							downloadSuccessful = true;
						} catch (Throwable e) {
							Log.e("UsersContentDownloadingService", "Error while updating photos/categories", e);
						} finally {
							// The flag is cleared even when the download throws, so later runs can
							// still download.
							cdm.setDownloadInProgress(false);
						}
					}
				}

				try {
					reportPhotos();
				} catch (Throwable e) { // Just log
					Log.e("UsersContentDownloadingService", "Error while reporting photos", e);
				}

				// The helper is told whether a download completed, which is false both on failure
				// and when no download was needed.
				helper.onDownloadFinished(getApplicationContext(), downloadSuccessful);
				futureResult.set(new ListenableWorker.Result.Success());
			}
		}).start();
		return futureResult;

	}

	/**
	 * Requests one page of photos modified after modifyDatetime, starting at offset start. The
	 * signature covers only the datetime, not start or size. important and blocked are required
	 * ints, deleted is optional, and any missing required key fails the whole page.
	 */
	protected List<UsersContentPhoto> fetchPhotosPage(String modifyDatetime, int start, int size) throws RuntimeException {
		String query;
		try {
			String encodedDatetime = URLEncoder.encode(modifyDatetime, ENCODING);

			String serverUrl = getContextServerUrl();
			query = String.format(Locale.US, "%s/%s?modifyDatetime=%s&start=%d&size=%d&h=%s", serverUrl, "getPhotosPart.py", encodedDatetime, start, size, signDatetime(modifyDatetime));

			// Logs the full signed request URL.
			Log.i("UsersContentDownloadingService", "url=" + query);
		} catch (IOException e) {
			String errorMsg = "Error while obtaining photos info from server";
			throw new RuntimeException(errorMsg, e);
		}

		String jsonString;
		try {
			jsonString = fetchText(query);
		} catch (IOException e) {
			String errorMsg = "Error while obtaining photos info from server";
			throw new RuntimeException(errorMsg, e);
		}

		List<UsersContentPhoto> result;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = new ArrayList<UsersContentPhoto>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonPhotoInfo = jsonArray.getJSONObject(i);

				int id = jsonPhotoInfo.getInt(PHOTO_ID_KEY);
				String authorHash = jsonPhotoInfo.getString(PHOTO_AUTHOR_HASH_KEY);
				String name = jsonPhotoInfo.getString(PHOTO_NAME_KEY);
				int categoryId = jsonPhotoInfo.getInt(PHOTO_CATEGORY_ID_KEY);
				int likesCount = jsonPhotoInfo.getInt(LIKES_COUNT_KEY);
				boolean important = jsonPhotoInfo.getInt(IMPORTANT_KEY) > 0;
				String publishDatetime = jsonPhotoInfo.getString(PUBLISH_DATETIME_KEY);
				boolean blocked = jsonPhotoInfo.getInt(BLOCKED_KEY) > 0;
				boolean deleted = jsonPhotoInfo.optInt(DELETED_KEY, 0) > 0;

				UsersContentPhoto photo = new UsersContentPhoto(id, authorHash, name, categoryId, likesCount, important, publishDatetime, blocked, deleted);
				result.add(photo);
			}
		} catch (JSONException e) {
			String errorMsg = "Error while parsing photos info";
			throw new RuntimeException(errorMsg, e);
		}

		return result;
	}

	protected String getContextServerUrl() {
		return getServerUrl((TattooLibraryApp) getApplicationContext());
	}

	/**
	 * Calls like.py once for each liked but unsent photo. A like is marked sent only on "ok";
	 * otherwise it is logged and retried on a later run.
	 */
	protected void likePhotos() throws RuntimeException {
		List<UsersContentPhoto> notSentLikedPhotos;
		try {
			notSentLikedPhotos = getDatabase().getLikedNotSentPhotos();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to like", e);
		}

		for (UsersContentPhoto photo : notSentLikedPhotos) {
			int photoId = photo.getId();

			try {
				String serverUrl = getContextServerUrl();
				String query = String.format(Locale.US, "%s/%s?id=%s&h=%s", serverUrl, "like.py", String.valueOf(photoId), signId(photoId));

				String result = fetchText(query);
				if ("ok".equalsIgnoreCase(result)) {
					getDatabase().setLikeSent(photoId, true);
				} else {
					String errorMsg = "Error while liking photos, server returned: " + result;
					throw new RuntimeException(errorMsg);
				}
			} catch (Throwable e) {
				String errorMsg = "Error while liking photo";
				Log.e("UsersContentDownloadingService", errorMsg, e);
			}
		}
	}

}
