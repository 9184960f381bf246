/*
 * Loads tattoo picture categories from the app's bundled assets on a background thread, folds in
 * extra categories, pictures and tags from ExtraTattoosContentHelper, and publishes the result
 * through getters. refreshCategories starts a thread whose run method calls loadAllCategories,
 * which reads each category directory through readAssetIndex and turns file names into
 * AssetPicture items in loadTattoos. run then maps paths to categories, merges the extras, builds
 * tags, adds optional promotion, trending and custom categories, and links all pictures into a
 * circular parent/child chain. It assigns the shared fields and sets loaded last. Getters join the
 * loading thread while loaded is false, and refreshes made during a load collapse into one rerun.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class PicturesManager {

    public static final String FAVS_CATEGORY = "favs";
    public static final String TEXTS_DIR = "texts";
    public static final String CUSTOM_CATEGORY = "custom";
    /**
     * Custom tattoo file names start with this prefix. newCustomTattooFile builds names with it,
     * and loadCustomCategory ignores files in the custom directory that lack it.
     */
    public static final String CUSTOM_PREFIX = CUSTOM_CATEGORY + "_";
    public static final String PRO_ONLY = "pro_only";
    private static final String CUSTOM_KEY = CUSTOM_CATEGORY;
    private static final String TRENDING_KEY = "trending";

    /**
     * run passes this value to buildTrendingCategory both as the cap on candidates taken from each
     * category and as the size of the trending category.
     */
    public static final int TRENDING_LIMIT = 8;

    /**
     * refreshCategories sets this when a load is already running. The loading thread checks and
     * clears it under the manager's monitor at the end of run.
     */
    protected AtomicBoolean rerunRequested = new AtomicBoolean(false);

    private static final String TATTOOS_DIR = "tattoos";
    private static final String FREE_DIR = "free";
    private static final String PRO_DIR = "pro";
    private static final String INDEX_FILE = "index";
    private static final String CATEGORY_PREFIX = "category_";
    private static final String CATEGORY_LINK_PREFIX = "categoryLink_";
    private static final String CATEGORY_PRIORITY_PREFIX = "categoryPriority_";
    private static final String TAG_PREFIX = "tag_";
    private static final String NEW_MARK = "new";
    private static final String COLOR_MARK = "color";
    private static final String TRANSPARENT_FILE = "transparent_tattoo.png";

    /**
     * The cast means every list sorted with this comparator must hold only TattooItem instances.
     * run and loadCategory sort category item lists with it, and buildTrendingCategory relies on
     * that order.
     */
    public static Comparator<BitmapCacheConfig> PICTURE_BY_PRIORITY = new Comparator<BitmapCacheConfig>() {
        @Override
        public int compare(BitmapCacheConfig lhs, BitmapCacheConfig rhs) {
            TattooItem lhsTattoo = (TattooItem) lhs;
            TattooItem rhsTattoo = (TattooItem) rhs;
            // Items sort by descending getIndex(), and nulls go last.
            if (rhsTattoo == null) {
                return -1;
            }
            if (lhsTattoo == null) {
                return 1;
            }
            // For example, with lhs index 7 and rhs index 3 the result is 3 - 7 = -4, so lhs sorts
            // first.
            return rhsTattoo.getIndex() - lhsTattoo.getIndex();
        }
    };

    public static Comparator<BitmapCacheConfig> PICTURE_BY_RANK = new Comparator<BitmapCacheConfig>() {
        @Override
        public int compare(BitmapCacheConfig lhs, BitmapCacheConfig rhs) {
            TattooItem lhsTattoo = (TattooItem) lhs;
            TattooItem rhsTattoo = (TattooItem) rhs;
            if (rhsTattoo == null) {
                return -1;
            }
            if (lhsTattoo == null) {
                return 1;
            }
            // Items sort by descending getOrder(), and nulls go last.
            return rhsTattoo.getOrder() - lhsTattoo.getOrder();
        }
    };

    /**
     * The fields from here to pictureCategories are null until the first run finishes. They are
     * assigned only at the end of run.
     */
    protected List<TattooCategory> categories;
    /**
     * Holds the paths of the asset pictures only. It is built before the extra pictures are
     * merged, so paths added by ExtraTattoosContentHelper are not in it.
     */
    protected Set<String> allIds;
    protected Map<String, LocalizedText> tags;
    /**
     * Maps a picture path to its category. Extra pictures are repointed here when merged, but
     * promotion, trending and custom items are not entered because those categories are built
     * afterwards.
     */
    protected Map<String, TattooCategory> pictureCategories;
    protected Context context;

    /**
     * mergeCategories uses this comparator to order the category list before extra pictures are
     * added.
     */
    public static Comparator<TattooCategory> CATEGORY_BY_PRIORITY = new Comparator<TattooCategory>() {
        @Override
        public int compare(TattooCategory lhs, TattooCategory rhs) {
            // Selected categories come first, then higher priority. Nulls go last.
            if (rhs == null) {
                return -1;
            }
            if (lhs == null) {
                return 1;
            }

            if (rhs.isSelected() && !lhs.isSelected()) {
                return 1;
            }
            if (!rhs.isSelected() && lhs.isSelected()) {
                return -1;
            }

            return rhs.getPriority() - lhs.getPriority();
        }
    };

    public static Comparator<TattooCategory> CATEGORY_BY_INDEX = new Comparator<TattooCategory>() {
        @Override
        public int compare(TattooCategory lhs, TattooCategory rhs) {
            if (rhs == null) {
                return -1;
            }
            if (lhs == null) {
                return 1;
            }

            // Selected categories come first, then higher sort order. Nulls go last.
            if (rhs.isSelected() && !lhs.isSelected()) {
                return 1;
            }
            if (!rhs.isSelected() && lhs.isSelected()) {
                return -1;
            }

            return rhs.getSortOrder() - lhs.getSortOrder();
        }
    };

    private static final String PROMOTION_CATEGORY = "promotion";

    /**
     * Non-null only while a load runs. It is written under this object's monitor, but the getters
     * read it without the lock and copy it to a local before joining.
     */
    protected Thread loadingThread;
    /**
     * Only the end of run sets this, and the shown code never clears it. After the first load,
     * getters stop waiting and return the last published snapshot even while a refresh is running.
     */
    protected AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Once loaded, item 0 of this category is the create-tattoo menu entry, and addCustomTattoo
     * depends on that.
     */
    protected TattooCategory customCategory;
    protected TattooCategory trendingCategory;

    /**
     * Loading starts at once, so any getter that waits and is called right after construction
     * blocks until the first run finishes.
     */
    public PicturesManager(Context context) {
        this.context = context;
        refreshCategories();
    }

    /**
     * Only runs while the promotion flag is set. It gathers the paths of every non-enabled item in
     * all categories, stores up to four of them chosen at random, and then clears the flag. Later
     * calls therefore leave the stored suggestions unchanged until the flag is set again.
     */
    private void updateSuggestions(List<TattooCategory> categories) {
        if (UsageManager.isPromotionActive(context)) {

            List<String> proTattoos = new LinkedList<String>();
            for (TattooCategory category : categories) {
                List<BitmapCacheConfig> tattoos = category.getItems();
                for (BitmapCacheConfig item : tattoos) {
                    TattooItem tattoo = (TattooItem) item;
                    if (!tattoo.isEnabled()) {
                        proTattoos.add(tattoo.getPath());
                    }
                }
            }

            // get 4 random tattoos
            Collections.shuffle(proTattoos);
            // Math.min handles short lists. Ten candidates give four, two give both, and none
            // gives an empty array.
            proTattoos = proTattoos.subList(0, Math.min(4, proTattoos.size()));

            UsageManager.setSuggestions(context, proTattoos.toArray(new String[proTattoos.size()]));
            UsageManager.setPromotionActive(context, false);
        }

    }

    /**
     * Builds the custom category from files in the app's customTattoosDir, newest first.
     */
    private TattooCategory loadCustomCategory() {
        TattooCategory category = new TattooCategory(CUSTOM_KEY,
                R.string.category_custom, R.drawable.category_custom);

        // listFiles returns null when the directory can't be listed. In that case the category
        // comes back empty.
        File[] files = customTattoosDir(context).listFiles();
        if (files != null) {
            // Names differ only in their yyyyMMdd'T'HHmmss part, so comparing them as strings in
            // reverse puts the latest timestamp first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return rhs.getName().compareTo(lhs.getName());
                }
            });
            for (File file : files) {
                if (file.getName().startsWith(CUSTOM_PREFIX)) {
                    category.addItems(new FilePicture(file, file.getName(), true, -1, true, false));
                }
            }
        }

        return category;
    }

    /**
     * Refreshes the stored suggestions, then gathers every item in the given categories whose path
     * is among them. Suggestions stored by an earlier call are reused when updateSuggestions does
     * nothing.
     */
    private TattooCategory buildPromotionCategory(List<TattooCategory> categories) {
        TattooCategory promotionCategory = new TattooCategory(PROMOTION_CATEGORY, R.string.category_promotion, R.drawable.category_promotion);
        promotionCategory.setSelected2(true);

        updateSuggestions(categories);

        Set<String> suggestions = UsageManager.getSuggestions(context);

        // Items come out in HashSet iteration order, not in category order.
        HashSet<TattooItem> selectedTattoos = new HashSet<>();

        for (TattooCategory category : categories) {
            List<BitmapCacheConfig> res = category.getItems();
            for (BitmapCacheConfig item : res) {
                TattooItem trendingItem = (TattooItem) item;
                if (suggestions.contains(trendingItem.getPath())) {
                    selectedTattoos.add(trendingItem);
                }
            }
        }

        promotionCategory.addItems(selectedTattoos.toArray(new BitmapCacheConfig[0]));
        return promotionCategory;
    }

    /**
     * run calls this after the promotion category has been appended, so promotion items are
     * candidates too. The result is not added to the category list; it is only kept in the
     * trendingCategory field.
     */
    private TattooCategory buildTrendingCategory(List<TattooCategory> categories, final int limit, boolean filter) {
        TattooCategory category = new TattooCategory(TRENDING_KEY, R.string.category_trending, R.drawable.category_trending);

        // A TreeSet drops any item its comparator reports as equal, so items with the same
        // getIndex() are told apart by their path; only the same picture counts as a duplicate.
        TreeSet<TattooItem> treeSet = new TreeSet<>(new Comparator<TattooItem>() {
            @Override
            public int compare(TattooItem lhs, TattooItem rhs) {
                if (lhs == null) {
                    return 1;
                }
                if (rhs == null) {
                    return -1;
                }
                int diff = rhs.getIndex() - lhs.getIndex();
                return diff != 0 ? diff : lhs.getPath().compareTo(rhs.getPath());
            }
        });

        for (TattooCategory tcat : categories) {

            List<BitmapCacheConfig> res = tcat.getItems();
            // With filter on, each category gives at most its first limit items. Categories are
            // already sorted by PICTURE_BY_PRIORITY, so these are its highest getIndex(). For example,
            // three categories of 20 items with limit 8 give at most 24 candidates, and the top 8
            // are kept.
            if (filter) {
                res = res.subList(0, Math.min(res.size(), limit));
            }

            for (BitmapCacheConfig item : res) {
                TattooItem trendingItem = (TattooItem) item;
                treeSet.add(trendingItem);
            }
        }

        // Items are taken in tree order, highest getIndex() first, and taking stops at limit. With
        // fewer candidates than limit, all of them are kept.
        Iterator<TattooItem> iter = treeSet.iterator();
        while (iter.hasNext()) {
            TattooItem item = iter.next();
            category.addItems(item);
            if (category.getItems().size() >= limit) return category;
        }
        return category;
    }

    /**
     * Only builds the File and does not create it. Two calls in the same second give the same
     * name. Locale.US keeps the digits in ASCII, so names sort as loadCustomCategory expects.
     */
    public static File newCustomTattooFile(Context context) {
        String fileName = new StringBuilder(CUSTOM_PREFIX)
                .append(new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
                        .format(new Date())).append(".png").toString();
        return new File(customTattoosDir(context), fileName);
    }

    /**
     * mkdirs runs on every call and its result is ignored. If creation fails, listFiles on the
     * result returns null.
     */
    protected static File customTattoosDir(Context context) {
        File result = new File(context.getFilesDir(), "customTattoos");
        result.mkdirs();
        return result;
    }

    /**
     * Lists one asset directory, leaving out the index file. It returns an empty list when nothing
     * is listed and null when the AssetManager throws IOException.
     */
    private List<String> listAssets(String tattoosDir) {
        try {
            String[] categories = context.getAssets().list(tattoosDir);
            List<String> result = new ArrayList<String>();
            if (categories != null && categories.length > 0) {
                for (String category : categories) {
                    // skip index file
                    if (!INDEX_FILE.equals(category)) {
                        result.add(category);
                    }
                }
            }
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Prefers the directory's index asset, which gives one entry per line. If opening or reading
     * it throws, it falls back to listing the directory. It returns null only when that fallback
     * also fails.
     */
    private String[] readAssetIndex(String dir) {
        List<String> result = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(dir + File.separator + INDEX_FILE)));
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
            // This return happens before the finally block, so the reader is still closed on the
            // normal path.
            return result.toArray(new String[result.size()]);
        } catch (IOException e) {
            // fallback
            result = listAssets(dir);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable t) {
                // ignore
            }
        }
        return result != null ? result.toArray(new String[result.size()]) : null;
    }

    /**
     * Category directory names must have the form <prefix>_<key>, with at least one underscore.
     * The split limit of 2 keeps any further underscores in the key. For example, "03_old_school"
     * gives the key "old_school" and looks up the resources category_old_school,
     * categoryLink_old_school and categoryPriority_old_school.
     */
    private TattooCategory loadCategory(String sourceDir, String category) throws IOException {
        String[] categoryTokens = category.split("_", 2);
        String categoryKey = categoryTokens[1];
        String categoryResKey = CATEGORY_PREFIX + categoryKey;
        Log.i("test", "categoryName=" + categoryKey);

        // getIdentifier returns 0 when no resource exists, so a category without a name or icon
        // resource gets 0 as that id.
        int nameId = context.getResources().getIdentifier(categoryResKey, "string", context.getPackageName());
        int iconId = context.getResources().getIdentifier(categoryResKey, "drawable", context.getPackageName());
        int linkId = context.getResources().getIdentifier(CATEGORY_LINK_PREFIX + categoryKey, "string", context.getPackageName());
        String link = linkId != 0 ? context.getResources().getString(linkId) : null;
        Integer priority = null;

        // The priority is stored as a string resource and parsed. A missing or unparsable value
        // leaves the category's default priority in place.
        int priorityId = context.getResources().getIdentifier(CATEGORY_PRIORITY_PREFIX + categoryKey, "string", context.getPackageName());
        if (priorityId != 0) {
            try {
                priority = Integer.parseInt(context.getResources().getString(priorityId));
            } catch (NumberFormatException e) {
                Log.e("PicturesManager", "Failed to parse priority for category " + categoryKey);
            }
        }

        TattooCategory result = new TattooCategory(categoryKey, nameId, iconId);
        result.setLink(link);
        if (priority != null) {
            result.setPriority(priority);
        }

        String categoryPath = new StringBuilder(sourceDir).append(File.separator).append(category).toString();
        // Items in the free directory are loaded with free set to true and items in the pro
        // directory with false. The pro items are appended after the free ones.
        List<TattooItem> categoryItems = loadTattoos(categoryPath + File.separator + FREE_DIR, true);
        categoryItems.addAll(loadTattoos(categoryPath + File.separator + PRO_DIR, false));

        // Collections.sort is stable. Free items were added first, so among items with equal getIndex()
        // the free ones stay ahead of the pro ones.
        Collections.sort(categoryItems, PICTURE_BY_PRIORITY);
        UsageManager.markPicturesAdded(context, categoryItems);

        result.addItems(categoryItems.toArray(new TattooItem[categoryItems.size()]));

        return result;
    }

    /**
     * Reloads categories on a background thread. If loading is already in progress, it is run again once the
     * current run finishes.
     */
    public synchronized void refreshCategories() {
        // The check and the assignment happen under this method's lock. A second call during a
        // load only sets rerunRequested and does not start a second thread.
        if (loadingThread == null) {
            loadingThread = new Thread(new Runnable() {
                // Keeps a tag name from the items only when a tag_<name> string resource exists.
                // For example, if items are tagged "skull" and "rose" and only tag_skull exists,
                // "rose" survives only if the extra tags supply it.
                protected Map<String, LocalizedText> buildTags(List<TattooCategory> categories, List<LocalizedText> localizedTags) {
                    Map<String, LocalizedText> usedTags = new HashMap<String, LocalizedText>();
                    Set<String> tagNames = collectTagNames(categories);
                    for (String tagName : tagNames) {
                        String tagResKey = TAG_PREFIX + tagName;
                        int tagId = context.getResources().getIdentifier(tagResKey, "string", context.getPackageName());
                        if (tagId != 0) {
                            LocalizedText text = new LocalizedText(tagName, tagId);
                            usedTags.put(tagName, text);
                        }
                    }

                    // Tags found as resources take precedence. An extra tag with the same name
                    // only passes its translations to the existing entry. Names that have
                    // neither a resource nor an extra entry are dropped.
                    for (LocalizedText localizedTag : localizedTags) {
                        if (!usedTags.containsKey(localizedTag.getKey())) {
                            usedTags.put(localizedTag.getKey(), localizedTag);
                        } else {
                            usedTags.get(localizedTag.getKey()).setTranslations(localizedTag.getTranslations());
                        }
                    }

                    return usedTags;
                }

                protected Set<String> collectTagNames(List<TattooCategory> categories) {
                    Set<String> tags = new HashSet<String>();
                    for (TattooCategory category : categories) {
                        List<BitmapCacheConfig> items = category.getItems();
                        for (BitmapCacheConfig item : items) {
                            tags.addAll(((TattooItem) item).getTags());
                        }
                    }
                    return tags;
                }

                // Links every item of the non-omitted categories into one ring. With categories A
                // [a1, a2] and B [b1], prev starts at b1, the first loop then links b1→a1, a1→a2
                // and a2→b1, and each child also gets its parent set back.
                protected void linkPictures(List<TattooCategory> categories,
                                            Set<TattooCategory> omittedCategories) {
                    TattooItem prev = null;
                    for (int i = categories.size() - 1; i >= 0; i--) {
                        TattooCategory category = categories.get(i);

                        if (omittedCategories != null && omittedCategories.contains(category)) {
                            continue;
                        }

                        List<BitmapCacheConfig> items = category.getItems();
                        if (!items.isEmpty()) {
                            prev = (TattooItem) items.get(items.size() - 1);
                            break;
                        }
                    }

                    if (prev == null) {
                        return;
                    }

                    // prev starts at the final item of the last usable category, so the chain
                    // wraps from that item to the first item of the first category.
                    for (int i = 0; i < categories.size(); i++) {
                        TattooCategory category = categories.get(i);
                        if (omittedCategories != null && omittedCategories.contains(category)) {
                            continue;
                        }
                        List<BitmapCacheConfig> items = category.getItems();
                        for (BitmapCacheConfig item : items) {
                            TattooItem tattoo = (TattooItem) item;
                            prev.setChild(tattoo);
                            tattoo.setParent(prev);
                            prev = tattoo;
                        }
                    }
                }

                // Matches categories by getKey(). Unknown extras are appended, and the whole list
                // is then sorted with CATEGORY_BY_PRIORITY.
                protected void mergeCategories(List<TattooCategory> categories, List<TattooCategory> extraCategories) {
                    Map<String, TattooCategory> categoriesIds = new HashMap<>();

                    for (TattooCategory category : categories) {
                        categoriesIds.put(category.getKey(), category);
                    }

                    for (TattooCategory category : extraCategories) {
                        if (!categoriesIds.containsKey(category.getKey())) {
                            // An extra category that is not yet known is added only when
                            // it has a localized name. For a known key, priority, link, icon and
                            // names come from the extra entry while its items are kept.
                            if (category.getLocalizedName(context) != null) {
                                categories.add(category);
                                categoriesIds.put(category.getKey(), category);
                            }
                        } else {
                            TattooCategory oldCategory = categoriesIds.get(category.getKey());
                            oldCategory.setPriority(category.getPriority());
                            oldCategory.setLink(category.getLink());
                            oldCategory.setIconPath(category.getIconPath());
                            oldCategory.setLocalizedNames(category.getLocalizedNames());
                        }
                    }

                    // Sorting happens before extra pictures are merged. Selected categories
                    // come first, then higher priority.
                    Collections.sort(categories, PicturesManager.CATEGORY_BY_PRIORITY);
                }

                @Override
                public void run() {
                    // Builds into local collections and only assigns the fields at the end, so
                    // getters never see a half-built list.
                    List<TattooCategory> categories = loadAllCategories();

                    Set<String> allIds = new HashSet<String>();
                    Map<String, TattooCategory> pictureCategories = new HashMap<String, TattooCategory>();

                    // A path found in two asset categories ends up mapped to the later one.
                    for (TattooCategory category : categories) {
                        for (BitmapCacheConfig item : category.getItems()) {
                            TattooItem tattoo = (TattooItem) item;
                            allIds.add(tattoo.getPath());
                            pictureCategories.put(tattoo.getPath(), category);
                        }
                    }

                    allIds = new HashSet<String>(allIds);

                    ExtraTattoosContentHelper extraTattoosContentUtilities = new ExtraTattoosContentHelper();

                    TattooLibraryApp application = (TattooLibraryApp) context.getApplicationContext();

                    List<TattooCategory> extraCategories = extraTattoosContentUtilities.loadCategories(application);
                    mergeCategories(categories, extraCategories);

                    Map<String, List<TattooItem>> extraPictures = extraTattoosContentUtilities.getPictureMap(application);
                    // Extra pictures are looked up by category key, so only categories in the
                    // merged list receive them. Pictures under any other key are ignored.
                    for (TattooCategory category : categories) {
                        List<TattooItem> extraCategoryPictures = extraPictures.get(category.getKey());
                        if (extraCategoryPictures != null && !extraCategoryPictures.isEmpty()) {
                            for (TattooItem extraPicture : extraCategoryPictures) {
                                // An extra picture whose path already exists moves to this
                                // category. Only the first matching old entry is removed, and the
                                // map is repointed.
                                TattooCategory oldCategory = pictureCategories.get(extraPicture.getPath());
                                if (oldCategory != null) {
                                    // Removing through the iterator keeps the old category's list
                                    // consistent while it is being scanned.
                                    for (Iterator<BitmapCacheConfig> tattooItterator = oldCategory.getItems().iterator(); tattooItterator
                                            .hasNext(); ) {
                                        BitmapCacheConfig oldPicture = tattooItterator.next();
                                        if (extraPicture.getPath().equals(((TattooItem) oldPicture).getPath())) {
                                            tattooItterator.remove();
                                            break;
                                        }
                                    }
                                }
                                pictureCategories.put(extraPicture.getPath(), category);
                                category.addItems(extraPicture);
                            }
                            // The list is sorted again only when extras were added, so their getIndex()
                            // values take effect.
                            Collections.sort(category.getItems(), PICTURE_BY_PRIORITY);
                        }
                    }

                    List<LocalizedText> extraTags = extraTattoosContentUtilities.loadTags(application);
                    Map<String, LocalizedText> tags = buildTags(categories, extraTags);

                    TattooCategory promotionCategory;
                    // A promotion category with no matching items is built but not added to the
                    // list.
                    if (PromotionManager.shouldShowPromotion(context)) {
                        promotionCategory = buildPromotionCategory(categories);
                        if (!promotionCategory.getItems().isEmpty()) {
                            categories.add(promotionCategory);
                        }
                    } else {
                        promotionCategory = null;
                    }

                    TattooCategory trendingCategory = null;
                    if (application.isTrendingEnabled()) {
                        trendingCategory = buildTrendingCategory(categories, TRENDING_LIMIT, true);
                    }

                    // Runs after the promotion and trending categories are built, so empty
                    // categories still took part in both. The custom category is added afterwards
                    // and is never removed here.
                    for (Iterator<TattooCategory> iterator = categories.iterator(); iterator.hasNext(); ) {
                        TattooCategory category = iterator.next();
                        if (category.getItems().isEmpty()) {
                            iterator.remove();
                        }
                    }

                    TattooCategory customCategory = null;
                    // The custom category is appended after the empty-category pass, so it stays
                    // in the list even with no files.
                    if (((TattooLibraryApp) context.getApplicationContext()).isCreateTattooEnabled()) {
                        customCategory = loadCustomCategory();
                        categories.add(customCategory);
                    }

                    Set<TattooCategory> omittedCategories = new HashSet<TattooCategory>();
                    if (promotionCategory != null) {
                        omittedCategories.add(promotionCategory);
                    }
                    if (trendingCategory != null) {
                        omittedCategories.add(trendingCategory);
                    }
                    // The custom category's files are part of the ring because the menu item is
                    // inserted only after linking.
                    linkPictures(categories, omittedCategories);

                    if (customCategory != null) {
                        // Inserted at index 0 after linking, so the menu entry has no parent or
                        // child. addCustomTattoo inserts new files at index 1, right after it.
                        TattooMenuItem menuItem = new TattooMenuItem(R.drawable.create_tattoo,
                                CUSTOM_CATEGORY, context.getString(R.string.create_tattoo_label));
                        customCategory.getItems().add(0, menuItem);
                    }

                    // The trending category is not in this list, so it does not get the fallback
                    // placeholder.
                    for (TattooCategory category : categories) {
                        category.setPlaceholderResId(R.drawable.category_fallback);
                    }

                    // The hook runs on the loading thread before the fields are assigned. During
                    // the first load, a waiting getter called from it would join the current
                    // thread and never return.
                    onCategoriesLoaded(categories);

                    // loaded is set after every field. A reader that sees it true through get()
                    // also sees these assignments made on the loading thread.
                    PicturesManager.this.categories = categories;
                    PicturesManager.this.allIds = allIds;
                    PicturesManager.this.tags = tags;
                    PicturesManager.this.pictureCategories = pictureCategories;
                    PicturesManager.this.customCategory = customCategory;
                    PicturesManager.this.trendingCategory = trendingCategory;
                    PicturesManager.this.loaded.set(true);
                    // Requests made while a load runs collapse into this single extra run. The
                    // flag is cleared before rerunning so that a request made during the rerun is
                    // still noticed. The lock is refreshCategories' own, so no request falls
                    // between the check and the end of this load.
                    synchronized (PicturesManager.this) {
                        loadingThread = null;
                        if (rerunRequested.get()) {
                            rerunRequested.set(false);
                            refreshCategories();
                        }
                    }
                }
            });
            loadingThread.start();
        } else {
            rerunRequested.set(true);
            Log.i("test", "refreshCategories rerun needed");
        }
    }

    /**
     * Adds a new file to the loaded custom category without relinking the parent/child chain or
     * updating pictureCategories. It returns false when the custom category is disabled or not
     * loaded yet, because then there is no menu entry to insert after.
     */
    public boolean addCustomTattoo(File file) {
        FilePicture result = new FilePicture(file, file.getName(), true, -1, true, false);
        if (customCategory != null && customCategory.getItems().size() > 0) {
            customCategory.getItems().add(1, result);
            return true;
        }

        return false;
    }

    /**
     * Searches the first category outward from its middle, alternating left and right, for an
     * enabled item whose bitmap is or can be loaded. With 5 items, centralIndex is 2 and the order
     * is 2, 2, 1, 3, 0, 4. An empty first category returns null, and the category list must hold
     * at least one category.
     */
    public TattooItem findCenterTattoo() {
        List<BitmapCacheConfig> tattoos = getCategories().get(0).getItems();
        int i = 0;
        final int size = tattoos.size();
        final int centralIndex = size / 2;
        while (i < centralIndex + 1) {
            TattooItem result = findUsableTattoo(centralIndex - i, tattoos);
            if (result != null) {
                return result;
            }
            result = findUsableTattoo(centralIndex + i, tattoos);
            if (result != null) {
                return result;
            }
            i += 1;
        }
        return null;
    }

    /**
     * Builds a new favorites category on each call and does not store it. Items follow the
     * iteration order of the set from UsageManager.getFavorites.
     */
    public TattooCategory loadFavorites() {
        List<TattooCategory> categories = getCategories();
        Map<String, TattooItem> allTattoos = new HashMap<String, TattooItem>();
        for (TattooCategory category : categories) {
            List<BitmapCacheConfig> items = category.getItems();
            for (BitmapCacheConfig config : items) {
                TattooItem item = (TattooItem) config;
                allTattoos.put(item.getPath(), item);
            }
        }

        Set<String> favPaths = UsageManager.getFavorites(context);
        List<TattooItem> favList = new ArrayList<TattooItem>();
        // Paths with no matching item are skipped. When a path appears in two categories, the later
        // category's instance wins.
        for (String path : favPaths) {
            TattooItem item = allTattoos.get(path);
            if (item != null) {
                favList.add(item);
            }
        }

        TattooCategory favs = new TattooCategory(FAVS_CATEGORY, R.string.tattoo_chooser_tab_favs_tattoos, R.drawable.category_favs);
        favs.addItems(favList.toArray(new TattooItem[0]));

        return favs;
    }

    /**
     * Returns the first item with this path in category order, or null. tattooPath must not be
     * null. If the bitmap is not loaded, loading is triggered and the item is returned whatever
     * the result.
     */
    public TattooItem findTattoo(String tattooPath) {
        List<TattooCategory> categories = getCategories();
        for (TattooCategory category : categories) {
            List<BitmapCacheConfig> items = category.getItems();
            for (BitmapCacheConfig config : items) {
                TattooItem tattoo = (TattooItem) config;
                if (tattooPath.equals(tattoo.getPath())) {
                    if (!tattoo.isBitmapAvailable()) {
                        TattooLoadTask.loadTattoo(context, tattoo);
                    }
                    return tattoo;
                }
            }
        }
        return null;
    }

    /**
     * Creates a new AssetPicture on each call. loadAllCategories skips this file name, so the
     * transparent picture never appears in a category.
     */
    public TattooItem createTransparentTattoo() {
        return new AssetPicture(context.getAssets(), new StringBuilder(TATTOOS_DIR).append(File.separator)
                .append(TRANSPARENT_FILE).toString(), "transparent", true, 0, false, false);
    }

    /**
     * Returns null for an index outside the list, a non-enabled item, or an item whose bitmap is
     * missing and fails to load. The short-circuit skips loading when the bitmap is already there.
     */
    protected TattooItem findUsableTattoo(int index, List<BitmapCacheConfig> tattoos) {
        if (index >= 0 && index < tattoos.size()) {
            TattooItem item = (TattooItem) tattoos.get(index);
            // Pro (not enabled) items are never chosen, even when already loaded.
            if (!item.isEnabled()) {
                return null;
            }
            if (item.isBitmapAvailable() || TattooLoadTask.loadTattoo(context, item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * See {@link #getCategories(boolean)}
     */
    public Set<String> getAllIds() {
        // Always waits for a running first load. If the join throws, for example when interrupted,
        // the error is logged and the current value, possibly null, is returned.
        if (!loaded.get()) {
            // The field is read once because the loading thread sets it to null at the end of run.
            // Checking one value and joining another could then pass null to join.
            Thread thread = loadingThread;
            if (thread != null) {
                try {
                    thread.join();
                } catch (Throwable e) {
                    Log.e("PicturesManager", "Error while joining parsing thread", e);
                }
            }
        }
        return allIds;
    }

    /**
     * See {@link #getCategories(boolean)}
     */
    public List<TattooCategory> getCategories() {
        return getCategories(true);
    }

    /**
     * @param waitForThread if equals to true it will wait for parsing thread if data was not parsed yet. If equals to false it will return null if data
     *                      was not parsed yet.
     * @return list of tattoo categories
     */
    public List<TattooCategory> getCategories(boolean waitForThread) {
        if (!loaded.get()) {
            Thread thread = loadingThread;
            // With waitForThread false, it returns the current value at once, which is null before
            // the first load finishes.
            if (thread != null && waitForThread) {
                try {
                    thread.join();
                } catch (Throwable e) {
                    Log.e("PicturesManager", "Error while joining parsing thread", e);
                }
            }
        }
        return categories;
    }

    /**
     * See {@link #getCategories(boolean)}
     */
    public TattooCategory getTrendingCategory() {
        // Waits like getAllIds. The result is null when trending is disabled in the application.
        if (!loaded.get()) {
            Thread thread = loadingThread;
            if (thread != null) {
                try {
                    thread.join();
                } catch (Throwable e) {
                    Log.e("PicturesManager", "Error while joining parsing thread", e);
                }
            }
        }
        return trendingCategory;
    }

    /**
     * See {@link #getCategories(boolean)}
     */
    public Map<String, LocalizedText> getTags() {
        // Waits like getAllIds and returns the tag map built in run, keyed by tag name.
        if (!loaded.get()) {
            Thread thread = loadingThread;
            if (thread != null) {
                try {
                    thread.join();
                } catch (Throwable e) {
                    Log.e("PicturesManager", "Error while joining parsing thread", e);
                }
            }
        }
        return tags;
    }

    /**
     * @param id            identifies a picture
     * @param waitForThread if equals to true it will wait for parsing thread if data was not parsed yet. If equals to false it will return null if data
     *                      was not parsed yet.
     * @return category containing the picture
     */
    public TattooCategory getCategory(String id, boolean waitForThread) {
        if (!loaded.get()) {
            Thread thread = loadingThread;
            if (thread != null && waitForThread) {
                try {
                    thread.join();
                } catch (Throwable e) {
                    Log.e("PicturesManager", "Error while joining parsing thread", e);
                }
            }
        }
        // The null check covers a call with waitForThread false before the first load has assigned
        // the map.
        return pictureCategories != null ? pictureCategories.get(id) : null;
    }

    /**
     * Category order comes from sorting the directory names as strings. For example, "10_b" sorts
     * before "2_a", so zero-padded prefixes keep numeric order. Any IOException from a category is
     * rethrown as IllegalArgumentException, and the elapsed time is logged in milliseconds.
     */
    public List<TattooCategory> loadAllCategories() {
        long t0 = System.nanoTime();

        List<TattooCategory> result = new ArrayList<>();
        try {
            String[] categories = readAssetIndex(TATTOOS_DIR);
            Arrays.sort(categories);
            for (String category : categories) {
                if (!TRANSPARENT_FILE.equals(category)) {
                    result.add(loadCategory(TATTOOS_DIR, category));
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Error while getting pictures' paths", e);
        }
        Log.i("test", new StringBuilder("parsing assets time=")
                .append((System.nanoTime() - t0) / 1000000L).append(" ms").toString());
        return result;
    }

    /**
     * File names must read <number>_<name>_<colorMark>[_new][_tag...].<extension>. For example,
     * "12_rose_color_new_flower_love.png" gives number 12, name rose, color true, recent true and
     * tags flower and love. "5_skull_bw_dark.png" gives color false, recent false and the tag
     * dark. A name with fewer than three parts, no dot or a non-numeric first part throws.
     */
    protected List<TattooItem> loadTattoos(String dirPath, boolean free) throws IOException {
        String[] tattoos = readAssetIndex(dirPath);
        List<TattooItem> result = new ArrayList<>(tattoos.length);
        for (String tattoo : tattoos) {
            String tattooClassName = tattoo.substring(0, tattoo.lastIndexOf("."));
            String[] tattooTokens = tattooClassName.split("_");
            int pId = Integer.parseInt(tattooTokens[0]);
            String name = tattooTokens[1];
            boolean color = COLOR_MARK.equalsIgnoreCase(tattooTokens[2]);
            // Only the fourth part is checked for the new mark. If present, tags start after it;
            // otherwise they start at that part, so a tag spelled "new" in that position is read
            // as the mark.
            boolean recent = tattooTokens.length > 3 && NEW_MARK.equalsIgnoreCase(tattooTokens[3]);

            AssetPicture newTattoo = new AssetPicture(context.getAssets(),
                    new StringBuilder(dirPath).append(File.separator).append(tattoo).toString(), name, free, pId, color, recent);
            for (int i = recent ? 4 : 3; i < tattooTokens.length; i++) {
                newTattoo.getTags().add(tattooTokens[i]);
            }

            result.add(newTattoo);
        }
        return result;
    }

    /**
     * An empty hook for subclasses. It is called on the loading thread with the final category
     * list before the manager's fields are updated.
     */
    protected void onCategoriesLoaded(List<TattooCategory> categories) {
    }
}
