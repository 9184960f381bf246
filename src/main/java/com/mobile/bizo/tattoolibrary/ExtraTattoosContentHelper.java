/*
 * Turns the config rows stored by its ConfigDataManager, each a map of string fields, into
 * pictures grouped by category, a list of categories and a list of localized tags. Each loader
 * rereads the rows from shared preferences and keeps only the rows that carry the fields it needs,
 * so one row list can hold picture, category and tag rows side by side. The class also decides
 * when a download should run, names the worker that performs it, and builds the notification that
 * ExtraTattoosContentDataListener sends when the picture count grows.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.work.ListenableWorker;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtraTattoosContentHelper extends ContentHelper {

	private static final String PRO_ACCESS_VALUE = "pro";
	private static final String FALSE_VALUE = "false";
	private static final String TRUE_VALUE = "true";
	private static final String TAG_SEPARATOR = ",";
	private static final long ONE_VALUE = 1L;
	public static final int DEFAULT_LEVEL = 1;
	/**
	 * Picture rows name their category under "category", while category rows carry their own id
	 * under CATEGORY_KEY.
	 */
	private static final String CATEGORY_FIELD_KEY = "category";
	private static final String ACCESS_KEY = "access";
	private static final String COLOR_KEY = "color";
	private static final String NEW_KEY = "new";
	private static final String WEIGHT_KEY = "weight";
	private static final String BATCH_ID_KEY = "batchid";
	private static final String TAGS_KEY = "tags";
	private static final String PRIORITY_KEY = "priority";
	private static final String LINK_KEY = "link";
	private static final String LABEL_KEY = "label";
	private static final String TEXT_KEY = "text";
	
	public static final String NEG_PROMPT_KEY = "negprompt";
	public static final String PROMPT_KEY = "prompt";
	public static final String NAME_KEY = "name";
	public static final String CATEGORY_KEY = "categorykey";
	public static final String TAG_KEY = "tagkey";
	public static final String GFX_KEY = "gfx";
	public static final String ALT_GFX_KEY = "altgfx";
	public static final String GFX_FILEPATH_KEY = "gfx_filepath";
	
	/**
	 * Uses level 0, not DEFAULT_LEVEL.
	 */
	public ExtraTattoosContentHelper() {
		this(0);
	}

	public ExtraTattoosContentHelper(int level) {
		super(level, new ExtraTattoosManagerFactory());
		setDataListener(new ExtraTattoosContentDataListener());
	}

	public ExtraTattoosContentHelper(Parcel in) {
		super(in);
	}
	
	@Override
	protected String getHelperName() {
		return "ExtraTattoosContentHelper";
	}
	
	/**
	 * Keeps the entries whose key starts with prefix and strips the prefix, so with the prefix
	 * "label" a key "labelX" becomes "X". Returns an empty map when no key matches.
	 */
	private Map<String, String> extractPrefixed(String prefix, Map<String, String> baseMap) {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : baseMap.entrySet())
			if (entry.getKey().startsWith(prefix))
				result.put(entry.getKey().substring(prefix.length()), entry.getValue());
		
		return result;
	}
	
	/**
	 * Catching Throwable covers a missing key (null) and non-numeric text alike, and both yield
	 * defaultValue: "12" gives 12, while "abc" gives the default.
	 */
	private static int parseIntOr(Map<String, String> data, String key, int defaultValue) {
		try {
			return Integer.parseInt(data.get(key));
		} catch (Throwable t) {
			return defaultValue;
		}
	}
	
	/**
	 * Passing the running maximum as the default means that rows with a missing or unparsable
	 * batch id leave it unchanged. Starting at 0 means that an empty list, or a list with only
	 * negative ids, gives 0.
	 */
	private static int maxBatchId(List<Map<String, String>> rawItems) {
		int result = 0;
		for (Map<String, String> rawData : rawItems)
			result = Math.max(result, parseIntOr(rawData, BATCH_ID_KEY, result));
		return result;
	}
	
	protected static Map<String, List<TattooItem>> buildPictureMap(Context context, ConfigDataManager configManager) {
		List<Map<String, String>> rawItems = configManager.fromSharedPreferences();
		int maxBatchId = maxBatchId(rawItems);
		List<String> itemTags = new ArrayList<String>();
		Map<String, List<TattooItem>> result = new HashMap<String, List<TattooItem>>();
		// Read once per call and applied to every row in the filter below.
		boolean promptNeeded = ((TattooLibraryApp) context.getApplicationContext()).isExtraTattoosPromptNeeded();
		
		for (Map<String, String> rawData : rawItems) {
			// The list is reused across rows; each accepted picture copies its contents through
			// addAll before the next clear.
			itemTags.clear();
			
			String name = rawData.get(NAME_KEY);
			String category = rawData.get(CATEGORY_FIELD_KEY);
			// Absent or unexpected values fall to the defaults: access is free unless it equals
			// "pro", color is set only for "true", and new holds unless the value is "false", all
			// compared ignoring case.
			boolean isFree = !PRO_ACCESS_VALUE.equalsIgnoreCase(rawData.get(ACCESS_KEY));
			boolean isColor = TRUE_VALUE.equalsIgnoreCase(rawData.get(COLOR_KEY));
			boolean isNew = !FALSE_VALUE.equalsIgnoreCase(rawData.get(NEW_KEY));
			int itemWeight = parseIntOr(rawData, WEIGHT_KEY, 0);
			// Rows without a batch id get 0, so they count as new only when no row has a positive
			// batch id.
			int batchId = parseIntOr(rawData, BATCH_ID_KEY, 0);
			String tagsText = rawData.get(TAGS_KEY);
			
			if (tagsText != null) {
				// Splits on commas and trims each part, so "a, b" yields the tags a and b.
				String[] tags = tagsText.split(TAG_SEPARATOR);
				for (int i = 0; i < tags.length; i++)
					itemTags.add(tags[i].trim());
			}
			
			String gfxFilePath = rawData.get(GFX_FILEPATH_KEY);
			String prompt = rawData.get(PROMPT_KEY);
			String negprompt = rawData.get(NEG_PROMPT_KEY);
			
			// Rows lacking a name, category or file path are skipped. When prompts are needed, a
			// non-empty prompt is required too.
			if (name != null && category != null && gfxFilePath != null &&
					(!promptNeeded || !TextUtils.isEmpty(prompt))) {
				FilePicture pic = new FilePicture(new File(gfxFilePath),
						name,
						isFree,
						itemWeight,
						isColor,
						isNew && batchId == maxBatchId);
				
				pic.setBatchId(batchId);
				pic.setGfx(rawData.get(GFX_KEY));
				// The checksum is looked up under the gfx key plus the configuration's checksum
				// suffix.
				pic.setGfxChecksum(rawData.get(GFX_KEY + ConfigDataManager.AdditionalDataDownloadConfiguration.CHECKSUM_SUFFIX));
				pic.setAltGfx(rawData.get(ALT_GFX_KEY));
				pic.getTags().addAll(itemTags);
				pic.setPrompt(prompt);
				pic.setNegativePrompt(negprompt);
				
				// A category's list is created on first use. Within a category, pictures keep row
				// order, but the HashMap gives the categories themselves no order.
				if (!result.containsKey(category))
					result.put(category, new ArrayList<TattooItem>());
				result.get(category).add(pic);
			}
		}

		return result;
	}
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its extras
	 * on each call. Notify id 1 makes a newer notification replace an earlier one, and auto-cancel
	 * removes it once tapped.
	 */
	public static void showLaunchNotification(Context context) {
		TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
		
		Intent intent = app.createMainActivityIntent();
		intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
        		PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true));
        
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, (String) null);
        builder.setSmallIcon(R.drawable.notification_silhouette_icon);
        builder.setContentTitle(context.getString(
        		R.string.app_name));
        builder.setContentText(context.getString(
        		R.string.notification_text));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_SOUND);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, builder.build());
	}
	
	protected boolean isEnabledFor(Context context) {
		return SettingsFragment.isDownloadEnabled(context);
	}
	
	/**
	 * Only rows with a category id become categories. The file path may be null, priority defaults
	 * to 0, and the localized labels come from the "label"-prefixed fields.
	 */
	protected List<TattooCategory> loadCategories(Application app) {
		List<Map<String, String>> rawItems = getConfigDataManager(app)
				.fromSharedPreferences();
		
		List<TattooCategory> result = new ArrayList<TattooCategory>();
		for (Map<String, String> rawData : rawItems) {
			String id = rawData.get(CATEGORY_KEY);
			String filePath = rawData.get(GFX_FILEPATH_KEY);
			int priority = parseIntOr(rawData, PRIORITY_KEY, 0);
			String link = rawData.get(LINK_KEY);
			Map<String, String> labels = extractPrefixed(LABEL_KEY, rawData);
			
			if (id != null) {
				TattooCategory category = new TattooCategory(id, filePath, labels);
				category.setPriority(priority);
				category.setLink(link);
				result.add(category);
			}
		}
		
		return result;
	}
	
	/**
	 * A tag needs both an id and at least one "text"-prefixed label; rows lacking either are
	 * dropped.
	 */
	protected List<LocalizedText> loadTags(Application app) {
		List<Map<String, String>> rawItems = getConfigDataManager(app)
				.fromSharedPreferences();
		
		List<LocalizedText> result = new ArrayList<LocalizedText>();
		for (Map<String, String> rawData : rawItems) {
			String id = rawData.get(TAG_KEY);
			Map<String, String> labels = extractPrefixed(TEXT_KEY, rawData);
			
			if (id != null && !labels.isEmpty()) {
				LocalizedText tag = new LocalizedText(id, labels);
				result.add(tag);
			}
		}
		
		return result;
	}
	
	/**
	 * Rebuilds the map from the stored config on every call.
	 */
	public Map<String, List<TattooItem>> getPictureMap(Application application) {
		return buildPictureMap(application, getConfigDataManager(application));
	}

	@Override
	protected Class<? extends ListenableWorker> getDownloadingServiceClass() {
		return ExtraTattoosDownloadingService.class;
	}
	
	@Override
	public boolean shouldUpdate(Context context) {
		// An app update also triggers a refresh, but only while downloading is enabled
		boolean versionChanged = getLastAppVersionCode(context) != Util.getAppVersionCode(context);
		// For example, if the base check says no but the app version changed, this returns true
		// while downloading is enabled. With downloading disabled it always returns false.
		return (super.shouldUpdate(context) || versionChanged) && isEnabledFor(context);
	}
	
	/**
	 * ExtraTattoosDownloadingService returns this creator from getHelperCreator.
	 */
	public static final Parcelable.Creator<ExtraTattoosContentHelper> CREATOR =
			new Parcelable.Creator<ExtraTattoosContentHelper>() {
				public ExtraTattoosContentHelper createFromParcel(Parcel in) {
					return new ExtraTattoosContentHelper(in);
				}

				public ExtraTattoosContentHelper[] newArray(int size) {
					return new ExtraTattoosContentHelper[size];
				}
			};
}
