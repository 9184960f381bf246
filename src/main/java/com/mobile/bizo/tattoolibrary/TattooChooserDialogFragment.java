/*
 * Shows a full-screen dialog in which the user browses tattoo pictures in a grid grouped under
 * category headers and picks one. The nested grid adapter flattens categories, pictures and
 * placeholder rows into one visible list. It rebuilds that list on every search, sort change,
 * favorite toggle or expansion. It borrows thumbnails from a shared bitmap pool as rows bind and
 * returns them as rows recycle. The fragment wires the adapter to sort tabs, a tag search field,
 * category tabs and a side drawer, and forwards picks and purchase actions to the host activity.
 * onCreateView must run its setup in a fixed order, because later steps read the adapter and
 * drawer built by earlier ones.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.AllRecyclableGenericPool;
import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.CyclicGenericPool;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NotAvailableException;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewerFragment;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * The host activity becomes the ChooserActionListener in onAttach. onCreate reads HIDE_BUY_ALL_ARG
 * and onCreateView reads DEFAULT_CATEGORY_ARG, and both argument bundles are optional.
 */
public class TattooChooserDialogFragment extends AdCompatFragment {
    public static final String DEFAULT_CATEGORY_ARG = "defaultCategoryName";
    public static final String HIDE_BUY_ALL_ARG = "hideBuyAll";

    public static final int DEFAULT_COLUMN_COUNT = 3;

    /**
     * Each callback carries this fragment, so the host can act on or dismiss it. onPictureSelected
     * is sent only for pictures whose isAvailable check passes in the picture click listener.
     */
    public interface ChooserActionListener {
        public void onProCategoryClicked(TattooChooserDialogFragment dialog);
        public void onBuyAllClicked(TattooChooserDialogFragment dialog);
        public void onShareClicked(TattooChooserDialogFragment dialog);
        public void onProOnlyClicked(TattooChooserDialogFragment dialog, ProOnlyItem item);
        public void onPictureSelected(TattooChooserDialogFragment dialog, TattooItem item, TattooCategory category);
    }

    /**
     * A pseudo-category that exists only in the drawer: getCategoryList puts it at the top, and
     * picking it calls onShareClicked and closes the drawer instead of scrolling the grid.
     */
    protected static class ShareCategory extends TattooCategory {
        public ShareCategory() {
            super("category_special_share", R.string.option_share_app, R.drawable.category_special_share);
        }
    }

    /**
     * A drawer-only pseudo-category: picking it calls onProCategoryClicked and closes the drawer,
     * and the grid never shows it.
     */
    protected static class ProCategory extends TattooCategory {
        public ProCategory() {
            super("category_special_pro", R.string.menu_buy_title, R.drawable.category_special_pro);
        }
    }

    /**
     * A full-width grid row that filter inserts in place of a category's pictures when the
     * category is pro-only and the app is not the pro version. Its unlock button reports the row
     * to the ProOnlyClickListener.
     */
    protected static class ProOnlyItem {
        public final TattooCategory category;
        public ProOnlyItem(TattooCategory category) {
            this.category = category;
        }
    }

    /**
     * A full-width row placed after the first page of a collapsed category. Tapping it adds the
     * category to expandedCategories and refilters, after which every picture of that category is
     * listed.
     */
    protected static class LoadMoreItem {
        public final TattooCategory category;
        public LoadMoreItem(TattooCategory category) {
            this.category = category;
        }
    }

    /**
     * Holds visibleItems, a mixed list of TattooCategory headers, TattooItem pictures, ProOnlyItem
     * rows and LoadMoreItem rows, and the class of each entry picks its view type. filter is the
     * only place that rebuilds this list and the two position indexes. Sorting, favorite toggles,
     * expansion and searching all end in a call to it.
     */
    protected static class TattooGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * bindCategory converts TITLE_MAX_SIZE_DP from dp to pixels before using it, but passes
         * LINK_MAX_SIZE to setMaxSize without conversion.
         */
        protected static final float TITLE_MAX_SIZE_DP = 20.0f, LINK_MAX_SIZE = 40.0f;

        /**
         * Carries a loaded thumbnail from the loader callback to the handler loop. applyThumbnail
         * checks the holder again because the holder may have been rebound in between.
         */
        private class PendingThumbnail {
            final TattooItem picture;
            final Bitmap bitmap;
            final PictureViewHolder holder;

            public PendingThumbnail(TattooItem picture, Bitmap bitmap, PictureViewHolder holder) {
                this.picture = picture;
                this.bitmap = bitmap;
                this.holder = holder;
            }
        }

        /**
         * The picture field is the binding key. bindPicture sets it, onViewRecycled clears it, and
         * loader callbacks and applyThumbnail compare against it to decide whether a bitmap still
         * belongs here.
         */
        protected static class PictureViewHolder extends RecyclerView.ViewHolder {
            protected final ViewGroup container;
            protected final GridPictureImageView thumb;
            protected final ProgressBar loadingView;
            protected final ImageView reportButton;
            protected final Button favButton;
            protected final TextView priorityLabel;
            public TattooItem picture;

            public PictureViewHolder(View root) {
                super(root);
                container = (ViewGroup) root.findViewById(R.id.tattooChooser_tattooContainer);
                thumb = (GridPictureImageView) root.findViewById(R.id.tattooChooser_tattooThumb);
                loadingView = (ProgressBar) root.findViewById(R.id.tattooChooser_tattooLoading);
                reportButton = (ImageView) root.findViewById(R.id.tattooChooser_tattooReport);
                favButton = (Button) root.findViewById(R.id.tattooChooser_tattooFav);
                priorityLabel = (TextView) root.findViewById(R.id.tattooChooser_tattooPriority);
            }
        }

        protected static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

            protected final ViewGroup loadMoreContainer;

            public LoadMoreViewHolder(View root) {
                super(root);
                loadMoreContainer = (ViewGroup) root.findViewById(R.id.tattooChooser_loadMoreContainer);
            }
        }

        protected static class ProOnlyViewHolder extends RecyclerView.ViewHolder {

            protected final TextFitButton unlockButton;

            public ProOnlyViewHolder(View root) {
                super(root);
                unlockButton = (TextFitButton) root.findViewById(R.id.tattooChooser_proOnlyUnlock);
            }
        }

        protected static class CategoryViewHolder extends RecyclerView.ViewHolder {

            protected final TextView titleView;
            protected final TextFitTextView linkView;
            protected final ImageView linkIcon;

            public CategoryViewHolder(View root) {
                super(root);
                titleView = (TextView) root.findViewById(R.id.tattooChooser_categoryTitle);
                linkView = (TextFitTextView) root.findViewById(R.id.tattooChooser_categoryLink);
                linkIcon = (ImageView) root.findViewById(R.id.tattooChooser_categoryLinkIcon);
            }
        }

        /**
         * Receives a picture tap together with the category that initData recorded for that
         * picture, which is null for pictures not indexed there.
         */
        protected static interface PictureClickListener {
            void onPictureClick(BitmapCacheConfig picture, TattooCategory category);
        }

        /**
         * Receives taps on the unlock button of a ProOnlyItem row.
         */
        protected static interface ProOnlyClickListener {
            void onProOnlyClick(ProOnlyItem item);
        }

        /**
         * Called by updateCurrentCategory when the header above the first visible row changes,
         * possibly with null.
         */
        protected static interface CategorySelectListener {
            void onCategorySelected(TattooCategory category);
        }

        /**
         * This is the adapter's own copy of the sort. The fragment changes it through
         * setSortMethod, which also refilters.
         */
        protected SortMethod sortMethod = SortMethod.POPULAR;

        /**
         * getItemViewType derives these constants from the class of the item, and
         * onCreateViewHolder and onBindViewHolder dispatch on them.
         */
        protected static final int VIEW_TYPE_CATEGORY = 0;
        protected static final int VIEW_TYPE_PICTURE = 1;
        protected static final int VIEW_TYPE_PRO_ONLY = 2;
        protected static final int VIEW_TYPE_LOAD_MORE = 3;

        protected MainActivity activity;
        /**
         * filter sorts this list in place. It holds the real categories, with favorites appended
         * by initData, and holds trending at index 0 only while trending exists and the sort is
         * POPULAR.
         */
        protected List<TattooCategory> categories;
        /**
         * Maps each picture path to every visible position showing it. The download listeners use
         * it to redraw just those rows.
         */
        protected LinkedHashMap<String, List<Integer>> picturePositions;
        /**
         * Maps each visible position to the header at or above it. updateCurrentCategory uses it
         * to track which category is on screen.
         */
        protected HashMap<Integer, TattooCategory> positionCategories;
        /**
         * Every category followed by its pictures, in the order the pictures manager supplied
         * them, built once in initData.
         */
        protected List<Object> allItems;
        protected List<Object> visibleItems;
        protected TattooCategory currentCategory;
        /**
         * Maps each resolved tag label to the pictures carrying that tag and to their categories.
         * Search terms are matched against these labels as prefixes.
         */
        protected HashMap<String, Set<Object>> tagPictures;
        /**
         * Maps each picture to the category it was listed under at init. The click listener and
         * the lock check use this category.
         */
        protected HashMap<BitmapCacheConfig, TattooCategory> pictureCategories;
        protected Bitmap lockBitmap;
        protected GridPictureImageView.SizeObtainer lockSizeObtainer;
        protected Bitmap newLabelBitmap;
        protected GridPictureImageView.SizeObtainer newLabelSizeObtainer;
        protected PictureClickListener pictureClickListener;
        protected ProOnlyClickListener proOnlyListener;
        protected CategorySelectListener categorySelectListener;
        protected TattooCategory favoritesCategory;
        protected TattooCategory trendingCategory;
        /**
         * Filled by loader callbacks and drained by the handler loop, which applies each result on
         * the handler's thread.
         */
        protected BlockingDeque<PendingThumbnail> pendingThumbnails;
        protected boolean reportEnabled;
        /**
         * Categories the user expanded with a load-more row. The set is never cleared, so an
         * expansion lasts as long as the adapter.
         */
        protected Set<TattooCategory> expandedCategories;
        /**
         * createLayoutManager sets this field, and updateCurrentCategory does nothing until it is
         * set.
         */
        protected GridLayoutManager gridLayoutManager;

        /**
         * When true and no query is active, filter collapses each category to its first
         * columnsPerPage pictures.
         */
        protected boolean showPriority;
        protected Handler handler;

        /**
         * The query of the last filter call. refresh, setSortMethod, load-more clicks and favorite
         * clicks replay it so the current search survives them.
         */
        protected String lastQuery;

        /**
         * Delegates with showPriority false, so categories are never collapsed.
         */
        public TattooGridAdapter(MainActivity activity, PicturesManager picturesManager) {
            this(activity, picturesManager, false);
        }

        /**
         * The queue and handler must exist before initData, because initData calls filter, which
         * triggers binding that may queue thumbnails.
         */
        public TattooGridAdapter(final MainActivity activity, PicturesManager picturesManager, boolean showPriority) {
            this.activity = activity;
            this.showPriority = showPriority;
            pendingThumbnails = new LinkedBlockingDeque<>();
            handler = new Handler();
            // Applies thumbnails loaded in the background on the handler's thread, then reschedules itself
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The loop keeps rescheduling itself only while activity is non-null. After
                    // destroy clears activity, the next run neither drains the queue nor posts
                    // again, so the loop ends.
                    if (TattooGridAdapter.this.activity != null) {
                        while (!pendingThumbnails.isEmpty()) {
                            PendingThumbnail pt = pendingThumbnails.poll();
                            applyThumbnail(pt.picture, pt.bitmap, pt.holder);
                        }
                        // Reposting runs the drain again on the handler's next pass, so results
                        // queued later are applied without any other trigger.
                        handler.post(this);
                    }
                }
            });
            initData(picturesManager);
            reportEnabled = activity.getTattooApp().isReportEnabled();
        }

        /**
         * Writes the height back through setLayoutParams so the view picks up the change on its
         * next layout.
         */
        private void setViewHeight(View view, int height) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }

        /**
         * Example: for [headerA, p1, p2, headerB, p3], positions 0–2 map to A and 3–4 map to B.
         * Any position before the first header maps to null. Must be rerun whenever visibleItems
         * changes.
         */
        protected void rebuildCategoryIndex() {
            positionCategories.clear();
            // This local deliberately shadows the field, so rebuilding the index does not change
            // what was last reported to the listener.
            TattooCategory currentCategory = null;
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i) instanceof TattooCategory)
                    currentCategory = (TattooCategory) visibleItems.get(i);

                positionCategories.put(i, currentCategory);
            }
        }

        /**
         * Re-runs filter with the last query, which re-sorts the lists and re-evaluates pro-only
         * and favorites state.
         */
        public void refresh() {
            filter(lastQuery);
        }

        /**
         * Called on every bind. It notifies the listener only when the category at
         * gridLayoutManager.findFirstVisibleItemPosition() differs from the last one reported. That
         * category may be null.
         */
        protected void updateCurrentCategory() {
            if (gridLayoutManager != null && categorySelectListener != null) {
                int pos = gridLayoutManager.findFirstVisibleItemPosition();
                // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no row
                // is laid out. The index has no -1 key, so in that case the category is null.
                TattooCategory category = positionCategories.get(pos);
                if (category != currentCategory) {
                    categorySelectListener.onCategorySelected(category);
                    currentCategory = category;
                }
            }
        }

        /**
         * A path can map to several positions. For example, a picture shown in its own category
         * and again under favorites gets both positions, so a finished download refreshes every
         * copy of it.
         */
        protected void rebuildPictureIndex() {
            picturePositions.clear();
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i) instanceof TattooItem) {
                    String path = ((TattooItem) visibleItems.get(i)).getPath();
                    List<Integer> list = picturePositions.get(path);
                    if (list == null) {
                        list = new ArrayList<>();
                        picturePositions.put(path, list);
                    }
                    list.add(i);
                }
            }
        }

        /**
         * Builds every index once from the pictures manager. Each category item must be a
         * TattooItem, because it is cast to read its tags. A tag whose key is not in the manager's
         * tag map resolves to null and is therefore not searchable.
         */
        protected void initData(PicturesManager picturesManager) {
            pictureCategories = new HashMap<>();
            positionCategories = new HashMap<>();
            categories = new ArrayList<>(picturesManager.getCategories());
            picturePositions = new LinkedHashMap<>();
            tagPictures = new HashMap<>();
            visibleItems = new ArrayList<>();
            allItems = new ArrayList<>();
            expandedCategories = new HashSet<>();
            Map<String, LocalizedText> tags = picturesManager.getTags();
            for (TattooCategory category : categories) {
                allItems.add(category);
                for (BitmapCacheConfig p : category.getItems()) {
                    allItems.add(p);
                    pictureCategories.put(p, category);
                    for (String tag : ((TattooItem) p).getTags()) {
                        String label = resolveTag(tag, tags);
                        if (label != null) {
                            if (!tagPictures.containsKey(label)) {
                                tagPictures.put(label, new HashSet<>());
                            }
                            // Both the picture and its category go into the label's set, so a
                            // search for that tag keeps the category header as well as the picture
                            // through filter's retainAll.
                            tagPictures.get(label).add(p);
                            tagPictures.get(label).add(category);
                        }
                    }
                }
            }
            // Favorites are loaded after the tag loop, so the favorites category is never added to
            // tagPictures. filter adds its header back explicitly during searches.
            favoritesCategory = picturesManager.loadFavorites();
            categories.add(favoritesCategory);
            if (activity.getTattooApp().isTrendingEnabled()) {
                trendingCategory = picturesManager.getTrendingCategory();
                if (trendingCategory != null) {
                    // Trending is placed first when the app enables it and the manager has one.
                    // filter may later remove it again depending on the sort.
                    categories.add(0, trendingCategory);
                }
            }
            // A null query counts as empty, so this builds the initial unsearched list and the
            // indexes.
            filter(null);
        }

        /**
         * Tries to decode into a bitmap borrowed from the shared thumbnail pool. If the pool or
         * the temp bitmap is missing, no pooled bitmap is free, or decoding throws, the borrowed
         * bitmap goes back to the pool and the item loads its own bitmap instead.
         */
        protected Bitmap loadThumbnail(TattooItem item) {
            if (activity != null && MainActivity.getTattooThumbCache() != null && MainActivity.getTempBitmap() != null) {
                Bitmap source = MainActivity.getTattooThumbCache().obtainPoolItem();
                if (source != null) {
                    try {
                        final TattooItem picture = item;
                        BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
                            @Override
                            public InputStream openBitmapInputStream()
                                    throws NotAvailableException, IOException {
                                return picture.getInputStream(activity);
                            }
                        }, source);
                        // On success the caller receives a pool-owned bitmap and must eventually
                        // recycle it back to the pool.
                        return source;
                    } catch (NotAvailableException e) {
                        MainActivity.getTattooThumbCache().recyclePoolItem(source);
                    } catch (Exception e) {
                        MainActivity.getTattooThumbCache().recyclePoolItem(source);
                    }
                }
            }
            return item.loadBitmap(activity);
        }

        /**
         * Inflates without attaching to the parent, because RecyclerView attaches item views
         * itself.
         */
        protected PictureViewHolder createPictureHolder(LayoutInflater inflater, ViewGroup parent) {
            View root = inflater.inflate(R.layout.tattoo_chooser_tattoo, parent, false);
            return new PictureViewHolder(root);
        }

        protected CategoryViewHolder createCategoryHolder(LayoutInflater inflater,
                                                          ViewGroup parent) {
            View root = inflater.inflate(R.layout.tattoo_chooser_category, parent, false);
            return new CategoryViewHolder(root);
        }

        protected ProOnlyViewHolder createProOnlyHolder(LayoutInflater inflater, ViewGroup parent) {
            View root = inflater.inflate(R.layout.tattoo_chooser_pro_only, parent, false);
            return new ProOnlyViewHolder(root);
        }

        protected LoadMoreViewHolder createLoadMoreHolder(LayoutInflater inflater, ViewGroup parent) {
            View root = inflater.inflate(R.layout.tattoo_chooser_load_more, parent, false);
            return new LoadMoreViewHolder(root);
        }

        /**
         * Keeps the manager for updateCurrentCategory. The span lookup reads visibleItems at call
         * time, so rows resize correctly after each filter without a new lookup.
         */
        public GridLayoutManager createLayoutManager(Context context) {
            // Captures the fragment's static column count, so a later change to columnCount does
            // not affect this manager.
            final int columns = columnCount;
            GridLayoutManager layoutManager = new GridLayoutManager(context, columns);
            gridLayoutManager = layoutManager;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A position beyond the list gets a span of 1 instead of throwing.
                    Object item = position < visibleItems.size() ? visibleItems.get(position) : null;
                    if (item instanceof TattooCategory || item instanceof ProOnlyItem || item instanceof LoadMoreItem) {
                        return columns;
                    }
                    return 1;
                }
            });
            return layoutManager;
        }

        protected int columnsPerPage() {
            int initialTiles = 10;
            // Rounds ten tiles up to whole rows. With 3 columns, ceil(10/3)=4 rows gives 12
            // pictures; with 2 columns, 5 rows gives 10 pictures.
            return (int) Math.ceil((float) initialTiles * 1 / columnCount) * columnCount;
        }

        /**
         * Looks up a tag key and returns its label localized for the activity, or null when the
         * key has no entry.
         */
        protected String resolveTag(String path, Map<String, LocalizedText> tags) {
            LocalizedText tag = tags.get(path);
            return tag != null ? tag.resolve(activity) : null;
        }

        /**
         * Sorts, assembles the full source list, then either copies it or narrows it to items
         * matching every search term. It ends by rebuilding both indexes and calling
         * notifyDataSetChanged. A null or empty query means no search.
         */
        public void filter(String query) {
            boolean empty = TextUtils.isEmpty(query);
            List<Object> source = new ArrayList<>();
            // Sorting in place means the new order also appears in getCategories and therefore in
            // the drawer.
            Collections.sort(categories, sortMethod.categoriesComparator);
            for (TattooCategory c : categories) {
                // Trending keeps the order it came with and is never re-sorted.
                if (c != trendingCategory) {
                    Collections.sort(c.getItems(), sortMethod.picturesComparator);
                }
            }
            // Trending is taken out and put back at the front of both categories and source only
            // for POPULAR. Under NEW it disappears from getCategories, the drawer and the grid
            // until the sort returns to POPULAR.
            if (trendingCategory != null) {
                categories.remove(trendingCategory);
                if (sortMethod == SortMethod.POPULAR) {
                    categories.add(0, trendingCategory);
                    source.add(0, trendingCategory);
                    source.addAll(1, trendingCategory.getItems());
                }
            }
            int per = columnsPerPage();

            for (TattooCategory category : categories) {
                // Favorites and trending are placed separately, at the end and the start of
                // source.
                if (category == favoritesCategory || category == trendingCategory) {
                    continue;
                }
                source.add(category);
                // A locked pro category contributes its header and one ProOnlyItem, and none of
                // its pictures.
                if (category.isProOnly() && !AppConsts.isProVersion(activity)) {
                    source.add(new ProOnlyItem(category));
                } else if (empty && showPriority && !expandedCategories.contains(category)) {
                    for (int i = 0; i < Math.min(category.getItems().size(), per); i++) {
                        source.add(category.getItems().get(i));
                    }
                    if (category.getItems().size() > per) {
                        source.add(new LoadMoreItem(category));
                    }
                } else {
                    source.addAll(category.getItems());
                }
            }
            // The favorites header is always appended last, even when favorites has no pictures,
            // though a search can remove it below.
            source.add(favoritesCategory);
            source.addAll(favoritesCategory.getItems());

            // Stored before any filtering, so callers that replay the query get exactly what was
            // typed.
            lastQuery = query;

            visibleItems.clear();
            if (empty) {
                visibleItems.addAll(source);
            } else {
                // ids starts with every source object, and each term can only narrow it.
                Set<Object> ids = new HashSet<>(source);
                // Lowercases with the default locale and splits on runs of non-letter characters,
                // so "Red, rose" gives the terms red and rose. A query that starts with a
                // non-letter yields a leading empty term, and startsWith treats that as matching
                // every label.
                String[] terms = query.toLowerCase(Locale.getDefault()).split("\\P{L}+");
                for (String term : terms) {
                    Set<Object> relevantPictures = new HashSet<>();
                    // Collects everything under any label that starts with the term. For example,
                    // "ros" matches both "rose" and "roses". retainAll then combines the terms as
                    // AND.
                    for (Map.Entry<String, Set<Object>> e : tagPictures.entrySet()) {
                        if (e.getKey().toLowerCase(Locale.getDefault()).startsWith(term)) {
                            relevantPictures.addAll(e.getValue());
                        }
                    }
                    // ProOnlyItem and LoadMoreItem objects never appear in tagPictures, so any
                    // non-empty search drops them.
                    ids.retainAll(relevantPictures);
                }

                // The favorites and trending headers are always kept, but their pictures stay only
                // if they matched.
                ids.add(favoritesCategory);
                if (trendingCategory != null) {
                    ids.add(trendingCategory);
                }
                // Before handling each header, the previous header is dropped if nothing follows
                // it. Example: ids holds A, B and p1, and source is [A, B, p1]. A is added, then
                // removed when B arrives, giving [B, p1].
                for (Object o : source) {
                    if (o instanceof TattooCategory && !visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof TattooCategory) {
                        visibleItems.remove(visibleItems.size() - 1);
                    }
                    if (ids.contains(o)) {
                        visibleItems.add(o);
                    }
                }
                // Removes a trailing header that has no items, which drops the favorites header
                // when no favorite matched.
                if (!visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof TattooCategory) {
                    visibleItems.remove(visibleItems.size() - 1);
                }
            }
            // Positions shift with every filter, so both indexes are rebuilt before the grid is
            // notified.
            rebuildPictureIndex();
            rebuildCategoryIndex();
            notifyDataSetChanged();
        }

        /**
         * Returns a new list, so callers can add or remove entries without touching the adapter's
         * own order.
         */
        public List<TattooCategory> getCategories() {
            return new ArrayList<>(categories);
        }

        /**
         * Returns null when the path has no visible position.
         */
        public List<Integer> getPictureIndices(String path) {
            return picturePositions.get(path);
        }

        /**
         * Returns -1 when the header is not visible, for example when a search filtered it out or
         * when it is trending under NEW.
         */
        public int indexOfCategory(TattooCategory category) {
            return visibleItems.indexOf(category);
        }

        /**
         * Returns a copy of all resolved tag labels, which setupSearch uses for autocompletion.
         */
        public Set<String> getAllTagNames() {
            return new HashSet<>(tagPictures.keySet());
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // An unknown view type, which only comes from getItemViewType's -1 case, yields a null
            // holder.
            return viewType == VIEW_TYPE_PICTURE ? createPictureHolder(inflater, parent)
                    : viewType == VIEW_TYPE_CATEGORY ? createCategoryHolder(inflater, parent)
                    : viewType == VIEW_TYPE_PRO_ONLY ? createProOnlyHolder(inflater, parent)
                    : viewType == VIEW_TYPE_LOAD_MORE ? createLoadMoreHolder(inflater, parent)
                    : null;
        }

        protected void bindLoadMore(final LoadMoreViewHolder holder, int position) {
            final LoadMoreItem item = (LoadMoreItem) visibleItems.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapsing applies only without a query, so the expansion shows up in the
                    // unsearched list, and the current query is replayed unchanged.
                    expandedCategories.add(item.category);
                    filter(lastQuery);
                }
            });
        }

        protected void bindProOnly(final ProOnlyViewHolder holder, int position) {
            final ProOnlyItem item = (ProOnlyItem) visibleItems.get(position);
            holder.unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (proOnlyListener != null) {
                        proOnlyListener.onProOnlyClick(item);
                    }
                }
            });
        }

        /**
         * Fits the title text to the row and shows a link only for categories that have a
         * description.
         */
        protected void bindCategory(CategoryViewHolder holder, int position) {
            TattooCategory category = (TattooCategory) visibleItems.get(position);
            holder.titleView.setText(category.getLocalizedName(activity));
            Util.adjustTextSize(holder.titleView, 0.35f, Util.pxFromDp(activity, TITLE_MAX_SIZE_DP), null);
            holder.linkView.setMaxLines(1);
            holder.linkView.setMaxSize(LINK_MAX_SIZE);
            holder.linkView.setMovementMethod(LinkMovementMethod.getInstance());
            String description = category.getDescription();
            // A null description is passed to isEmpty, which treats null as empty. Blank and
            // whitespace-only descriptions also hide the link and its icon.
            boolean showLink = !TextUtils.isEmpty(description != null ? description.trim() : description);
            if (showLink) {
                // The description becomes the href as given, and LinkMovementMethod makes the link
                // clickable inside the text view.
                Spanned html = Html.fromHtml(new StringBuilder().append("<a href=\"").append(description).append("\">").append(activity.getString(R.string.tattoo_chooser_link_label)).append("</a>").toString());
                holder.linkView.setText(html);
            }
            holder.linkView.setVisibility(showLink ? View.VISIBLE : View.GONE);
            holder.linkIcon.setVisibility(showLink ? View.VISIBLE : View.GONE);
        }

        /**
         * Sets the binding key first, then wires the click, favorite and report actions. The
         * thumbnail load starts only when the view has no bitmap.
         */
        protected void bindPicture(final PictureViewHolder holder, int position) {
            final TattooItem picture = (TattooItem) visibleItems.get(position);
            holder.picture = picture;
            ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) holder.container.getLayoutParams();
            // With 2 columns each tile is 10:8, wider than tall; any other column count uses a
            // square tile.
            param.dimensionRatio = columnCount == 2 ? "10:8" : "1:1";
            holder.container.setLayoutParams(param);
            holder.thumb.setLockSizeObtainer(lockSizeObtainer);
            holder.thumb.setNewLabelSizeObtainer(newLabelSizeObtainer);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pictureClickListener != null) {
                        pictureClickListener.onPictureClick(picture, pictureCategories.get(picture));
                    }
                }
            });
            Bitmap current = holder.thumb.getBitmap();
            // Reapplies whatever bitmap the view already shows, so overlays, spinner and buttons
            // match this picture. Because the bitmap is the same, nothing goes back to the pool
            // here.
            applyThumbnail(picture, current, holder);
            holder.priorityLabel.setText(picture.getIndexText());
            Util.adjustTextSize(holder.priorityLabel, 0.6f);
            // The button's selected state mirrors favorites membership, and the click handler
            // below reads that state.
            holder.favButton.setSelected(favoritesCategory.getItems().contains(picture));
            holder.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles membership. The picture is removed first and re-added only if it was
                    // not selected. For example, a selected heart ends up removed. The favorites
                    // are then saved and the list refiltered so the favorites section updates.
                    favoritesCategory.getItems().remove(picture);
                    if (!v.isSelected()) {
                        favoritesCategory.addItems(picture);
                    }
                    UsageManager.saveFavorites(activity, favoritesCategory.getItems());
                    filter(lastQuery);
                }
            });
            holder.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        // Reports are tracked per picture path, so a path that was already
                        // reported only shows a toast.
                        if (UsageManager.isTattooReported(activity, picture.getPath())) {
                            Toast.makeText(activity, R.string.tattoo_already_reported, Toast.LENGTH_SHORT).show();
                        } else {
                            // The dialog is kept in a static field so onDestroyView can dismiss
                            // it.
                            alertDialog = UsersContentViewerFragment.showReportDialog(activity, new UsersContentViewerFragment.ReportCallback() {
                                @Override
                                public void onIssueSelected(UsersContentPhoto.ReportIssue issue) {
                                    // The analytics event is sent only when analytics is enabled,
                                    // but the report flag is stored either way.
                                    if (activity.getTattooApp().isAnalyticsEnabled()) {
                                        MainActivity.sendTattooStatEvent(activity, "TattooReport", picture.getPath(), issue.toString(), 1L);
                                    }
                                    UsageManager.setTattooReported(activity, picture.getPath(), true);
                                }
                            });
                        }
                    }
                }
            });
            // Report is hidden for TattooMenuItem entries and when reportEnabled is false.
            holder.reportButton.setVisibility(reportEnabled && !(picture instanceof TattooMenuItem) ? View.VISIBLE : View.GONE);
            // Loading starts only for an available picture whose view is empty. Unavailable
            // pictures are downloaded through onViewAttachedToWindow instead.
            if (picture.isAvailable(activity) && current == null) {
                CyclicGenericPool cachePool = MainActivity.getTattooThumbCache();
                // A tagged lookup can return a bitmap that onViewRecycled returned to the pool
                // under this same path, which avoids decoding it again.
                Bitmap bitmap = cachePool != null ? (Bitmap) cachePool.obtainPoolItemWithTag(picture.getPath()) : null;
                if (bitmap != null) {
                    applyThumbnail(picture, bitmap, holder);
                } else {
                    // The holder is passed as the request key, so onViewRecycled can cancel this
                    // request with removeFromQueue.
                    activity.getTattooApp().getThumbnailLoader().enqueue(picture, new ThumbnailLoader.ThumbnailCallback() {
                        @Override
                        public void onThumbnailLoaded(TattooItem item, Bitmap bitmap) {
                            // If the holder has since been rebound, the bitmap goes back to the
                            // pool. Otherwise it is queued for the handler loop, because this
                            // callback does not touch views itself.
                            if (holder.picture != item) {
                                AllRecyclableGenericPool cachePool = MainActivity.getTattooThumbCache();
                                if (cachePool != null && bitmap != null) {
                                    cachePool.recyclePoolItem(bitmap);
                                }
                            } else if (activity != null) {
                                pendingThumbnails.add(new PendingThumbnail(item, bitmap, holder));
                            }
                        }
                    }, holder);
                }
            }
        }

        /**
         * Applies only while the holder is still bound to this picture, and lock and new-label
         * overlays are recomputed each time. If the holder has moved on, the bitmap goes back to
         * the pool instead.
         */
        protected void applyThumbnail(final TattooItem picture, final Bitmap bitmap, final PictureViewHolder holder) {
            if (holder.picture == picture) {
                Bitmap newLabel = activity.shouldShowNewLabel(picture) ? newLabelBitmap : null;
                Bitmap lock = !activity.isItemUnlocked(picture, pictureCategories.get(picture)) ? lockBitmap : null;
                Bitmap current = holder.thumb.getBitmap();
                holder.thumb.setImages(bitmap, lock, newLabel, picture.getOverlay());
                // The spinner shows while the bitmap is null. The priority label and favorite
                // button stay invisible but keep their layout space.
                holder.loadingView.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
                holder.priorityLabel.setVisibility(bitmap != null ? View.VISIBLE : View.INVISIBLE);
                holder.favButton.setVisibility(picture.isReusable() && bitmap != null ? View.VISIBLE : View.INVISIBLE);
                // A replaced bitmap goes back to the pool. When the same bitmap is reapplied, as
                // from bindPicture, nothing is returned.
                if (current != null && current != bitmap) {
                    if (activity != null && MainActivity.getTattooThumbCache() != null) {
                        MainActivity.getTattooThumbCache().recyclePoolItem(current);
                    }
                }
            } else if (bitmap != null && activity != null && MainActivity.getTattooThumbCache() != null) {
                MainActivity.getTattooThumbCache().recyclePoolItem(bitmap);
            } else {
                // Reached when the bitmap is null or the activity or pool is gone, and only a log
                // line is written.
                Log.e("test", "onThumbnailLoaded, RECYCLE ERROR");
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            // After dispatching on view type, updateCurrentCategory runs so header tracking
            // follows the rows bound during scrolling.
            int viewType = holder.getItemViewType();
            if (viewType == VIEW_TYPE_PICTURE) {
                bindPicture((PictureViewHolder) holder, position);
            } else if (viewType == VIEW_TYPE_CATEGORY) {
                bindCategory((CategoryViewHolder) holder, position);
            } else if (viewType == VIEW_TYPE_PRO_ONLY) {
                bindProOnly((ProOnlyViewHolder) holder, position);
            } else if (viewType == VIEW_TYPE_LOAD_MORE) {
                bindLoadMore((LoadMoreViewHolder) holder, position);
            }
            updateCurrentCategory();
        }

        @Override
        public int getItemViewType(int position) {
            // BitmapCacheConfig is tested first, so any picture entry maps to the picture type
            // before the category test is reached.
            Object item = visibleItems.get(position);
            if (item instanceof BitmapCacheConfig) {
                return VIEW_TYPE_PICTURE;
            } else if (item instanceof TattooCategory) {
                return VIEW_TYPE_CATEGORY;
            } else if (item instanceof ProOnlyItem) {
                return VIEW_TYPE_PRO_ONLY;
            } else if (item instanceof LoadMoreItem) {
                return VIEW_TYPE_LOAD_MORE;
            }

            return -1;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (holder.getItemViewType() == VIEW_TYPE_PICTURE) {
                TattooItem picture = ((PictureViewHolder) holder).picture;
                if (activity != null && !picture.isAvailable(activity)) {
                    activity.getTattooApp().getConfigManager().moveToMostRecent(picture.getPath());
                    if (picture instanceof FilePicture) {
                        activity.getTattooApp().getDownloadQueue().enqueue((FilePicture) picture);
                    }
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            // A pending download for a picture that scrolled away and is still unavailable is
            // taken off the queue.
            super.onViewDetachedFromWindow(holder);
            if (holder.getItemViewType() == VIEW_TYPE_PICTURE) {
                TattooItem picture = ((PictureViewHolder) holder).picture;
                if (activity != null && picture != null && !picture.isAvailable(activity) && picture instanceof FilePicture) {
                    activity.getTattooApp().getDownloadQueue().remove((FilePicture) picture);
                }
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder.getItemViewType() == VIEW_TYPE_PICTURE) {
                PictureViewHolder hld = (PictureViewHolder) holder;
                Bitmap bitmap = hld.thumb.getBitmap();
                hld.thumb.setImages(null, null, null, null);
                if (bitmap != null && activity != null && MainActivity.getTattooThumbCache() != null) {
                    MainActivity.getTattooThumbCache().recyclePoolItem(bitmap, hld.picture.getPath());
                } else if (bitmap != null) {
                    Log.e("test", "onViewRecycled, RECYCLE ERROR");
                }
                if (activity != null && hld.picture != null) {
                    activity.getTattooApp().getThumbnailLoader().removeFromQueue(hld.picture, hld);
                }
                hld.picture = null;
            }
            super.onViewRecycled(holder);
        }

        /**
         * Returns every pooled bitmap, clears activity so the handler loop stops and late
         * callbacks drop their results, and releases the listeners. The adapter must not be bound
         * again afterwards.
         */
        public void destroy() {
            if (activity != null && MainActivity.getTattooThumbCache() != null) {
                MainActivity.getTattooThumbCache().recycleAllItems();
            }
            activity = null;
            pictureClickListener = null;
            proOnlyListener = null;
            categorySelectListener = null;
        }

        /**
         * The lock overlay and its size source. Both are read during binding, so they must be set
         * before the first bind.
         */
        public void setLockBitmap(Bitmap bitmap, GridPictureImageView.SizeObtainer sizeObtainer) {
            lockBitmap = bitmap;
            lockSizeObtainer = sizeObtainer;
        }

        /**
         * The "new" overlay and its size source, used when the activity says to show the new
         * label.
         */
        public void setNewLabelBitmap(Bitmap bitmap, GridPictureImageView.SizeObtainer sizeObtainer) {
            newLabelBitmap = bitmap;
            newLabelSizeObtainer = sizeObtainer;
        }

        public void setPictureClickListener(
                PictureClickListener pictureClickListener) {
            this.pictureClickListener = pictureClickListener;
        }

        public void setProOnlyListener(
                ProOnlyClickListener proOnlyClickListener) {
            this.proOnlyListener = proOnlyClickListener;
        }

        public void setCategorySelectListener(CategorySelectListener categorySelectListener) {
            this.categorySelectListener = categorySelectListener;
        }

        /**
         * Changes the comparators and refilters with the current query.
         */
        public void setSortMethod(SortMethod sortMethod) {
            this.sortMethod = sortMethod;
            filter(lastQuery);
        }

    }

    /**
     * Created by the adapter in onCreateView. scrollToPosition uses it.
     */
    protected GridLayoutManager layoutManager;
    protected TattooGridAdapter adapter;
    protected RecyclerView gridView;

    protected TattooChooserDrawer drawerController;

    protected View buyAllButton;
    protected View drawerButton;
    protected View searchButton;

    protected ViewGroup tabContainer;
    /**
     * Maps each tab view to the category key it jumps to. The app tattoos tab maps to null, which
     * means the top of the list.
     */
    protected Map<View, String> tabCategoryMap = new HashMap<>();
    protected ViewGroup appTattoosTab;
    protected ViewGroup customTab;
    protected ViewGroup textTab;
    protected ViewGroup favsTab;
    protected ViewGroup popularityTab;
    protected ViewGroup newTab;

    /**
     * Each value pairs a picture comparator with a category comparator. POPULAR also decides
     * whether trending is shown.
     */
    protected static enum SortMethod {
        POPULAR(PicturesManager.PICTURE_BY_PRIORITY, PicturesManager.CATEGORY_BY_PRIORITY),
        NEW(PicturesManager.PICTURE_BY_RANK, PicturesManager.CATEGORY_BY_INDEX);

        public final Comparator<BitmapCacheConfig> picturesComparator;
        public final Comparator<TattooCategory> categoriesComparator;

        private SortMethod(Comparator<BitmapCacheConfig> picturesComparator,
                           Comparator<TattooCategory> categoriesComparator) {
            this.picturesComparator = picturesComparator;
            this.categoriesComparator = categoriesComparator;
        }
    };
    /**
     * onSaveInstanceState saves this value and onCreateView restores it.
     */
    protected SortMethod sortMethod = SortMethod.POPULAR;
    protected static final String SORT_METHOD_KEY = "sortMethod";
    protected static final String SEARCH_ENABLED_KEY = "searchEnabled";

    /**
     * Starts at 0 and is set to 2 or 3 on the first onCreateView. Being static, it is shared by
     * every instance and adapter for the life of the process.
     */
    protected static int columnCount = 0;

    protected ClearableAutoCompleteTextView searchField;
    protected Bitmap clearBitmap;

    protected boolean hideBuyAll;

    protected ChooserActionListener listener;
    protected Dialog dialog;
    protected ViewGroup buyAllContainer;
    protected LinearLayout adLayout;
    /**
     * Static so it can be dismissed in onDestroyView even though the report dialog is opened from
     * inside the adapter.
     */
    protected static AlertDialog alertDialog;

    /**
     * Groups the tab labels so they are fitted together.
     */
    protected TextFitHelper textFitHelper;

    /**
     * Reads the display size in pixels. The scale factor of 1 leaves the values unchanged.
     */
    protected Point getScreenSize() {
        float scaleFactor = 1f;
        final int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels * scaleFactor);
        final int screenHeight = (int) (getResources().getDisplayMetrics().heightPixels * scaleFactor);
        return new Point(screenWidth, screenHeight);
    }

    /**
     * Hides the soft keyboard using the search field's window token.
     */
    protected void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Clearing non-empty text fires the text watcher, which refilters with an empty query and
     * restores the full list.
     */
    protected void hideSearch() {
        searchButton.setSelected(false);
        if (!TextUtils.isEmpty(searchField.getText())) {
            searchField.setText("");
        }
        searchField.setVisibility(View.GONE);
        searchField.clearFocus();
        hideKeyboard();
    }

    /**
     * Needs the adapter to exist, because the autocomplete suggestions are its tag labels. The
     * search button toggles between showSearch and hideSearch based on its selected state.
     */
    protected void setupSearch(View view, boolean showIt) {
        searchButton = view.findViewById(R.id.tattooChooser_searchButton);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        hideSearch();
                    } else {
                        showSearch();
                    }
                }
            });
        }
        searchField = (ClearableAutoCompleteTextView) view.findViewById(R.id.tattooChooser_search);
        // Suggestions are the tag labels sorted alphabetically.
        List<String> allTags = new ArrayList<>(adapter.getAllTagNames());
        Collections.sort(allTags);
        ArrayAdapter<String> autocompleteAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, allTags);
        searchField.setAdapter(autocompleteAdapter);
        // Suggestions appear after one character, and the comma tokenizer completes each
        // comma-separated token. filter splits on non-letters, so comma-separated tags become AND
        // terms.
        searchField.setThreshold(1);
        searchField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every text change refilters immediately.
                adapter.filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                hideKeyboard();
                searchField.clearFocus();
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Clearing focus is posted so it runs after the editor action has been
                    // handled. Returning false leaves the action to its default handling.
                    searchField.post(new Runnable() {
                        @Override
                        public void run() {
                            searchField.clearFocus();
                        }
                    });
                }
                return false;
            }
        });

        // Decoded here and recycled in onDestroyView.
        clearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tattoo_chooser_search_clear);
        searchField.setClearBitmap(clearBitmap);
        searchField.setHint(R.string.tattoo_chooser_search_hint);
        // Restores whether the search field was visible before the fragment was recreated.
        if (showIt) {
            showSearch();
        } else {
            hideSearch();
        }
    }

    /**
     * Tapping the tab that is already selected does nothing. The final setSortMethod applies the
     * restored sort and refreshes the drawer, so drawerController must already exist.
     */
    protected void setupSortTabs(View view) {
        popularityTab = (ViewGroup) view.findViewById(R.id.tattooChooser_sortPopularity);
        TextView popularityLabel = (TextView) view.findViewById(R.id.tattooChooser_sortPopularityLabel);
        newTab = (ViewGroup) view.findViewById(R.id.tattooChooser_sortNew);
        TextView newLabel = (TextView) view.findViewById(R.id.tattooChooser_sortNewLabel);

        this.popularityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    return;
                }
                setSortMethod(SortMethod.POPULAR);
            }
        });


        this.newTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    return;
                }
                setSortMethod(SortMethod.NEW);
            }
        });
        Util.adjustTextSize(popularityLabel, 0.8f);
        Util.adjustTextSize(newLabel, 0.8f);

        setSortMethod(sortMethod);
    }

    /**
     * Registers the tab in tabCategoryMap with the category key it selects, and adds its label to
     * the shared text fitting.
     */
    protected ViewGroup setupTab(View view, int tabId, int iconId, int textId, String defaultCategory) {
        final ViewGroup tab = (ViewGroup) view.findViewById(tabId);
        ImageView icon = (ImageView) tab.findViewById(R.id.tattooChooserTab_icon);
        TextFitTextView text = (TextFitTextView) tab.findViewById(R.id.tattooChooserTab_text);
        icon.setImageResource(iconId);
        textFitHelper.addView(text);
        text.setText(textId);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tab);
            }
        });
        tabCategoryMap.put(tab, defaultCategory);
        return tab;
    }

    /**
     * The app tattoos tab is always created. The custom, texts and favs tabs appear only when the
     * adapter has a category with that exact key.
     */
    protected void setupTabs(View view) {
        textFitHelper = new TextFitHelper();
        appTattoosTab = setupTab(view, R.id.tattooChooser_tabAppTattoos, R.drawable.category_tattoos, R.string.tattoo_chooser_tab_app_tattoos, null);
        if (hasCustomCategory()) {
            customTab = setupTab(view, R.id.tattooChooser_tabCustomTattoos, R.drawable.category_custom, R.string.tattoo_chooser_tab_custom_tattoos, "custom");
            customTab.setVisibility(View.VISIBLE);
        }
        if (hasTextsCategory()) {
            textTab = setupTab(view, R.id.tattooChooser_tabTextTattoos, R.drawable.category_texts, R.string.tattoo_chooser_tab_text_tattoos, "texts");
            textTab.setVisibility(View.VISIBLE);
        }
        if (hasFavsCategory()) {
            favsTab = setupTab(view, R.id.tattooChooser_tabFavsTattoos, R.drawable.category_favs, R.string.tattoo_chooser_tab_favs_tattoos, "favs");
            favsTab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares keys exactly. The adapter's categories include favorites and, under POPULAR,
     * trending.
     */
    protected boolean hasCategory(String name) {
        for (TattooCategory c : adapter.getCategories()) {
            if (name.equals(c.getKey())) {
                return true;
            }
        }
        return false;
    }

    protected boolean hasCustomCategory() {
        return hasCategory("custom");
    }

    protected boolean hasFavsCategory() {
        return hasCategory("favs");
    }

    protected boolean isSearchVisible() {
        return searchField.getVisibility() == View.VISIBLE;
    }

    protected boolean hasTextsCategory() {
        return hasCategory("texts");
    }

    /**
     * Does nothing before the adapter exists or after onDestroyView has cleared it.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Clears the search first so the target category is back in the list. For the app tattoos tab
     * the key is null, selectCategoryByName returns false, and the grid scrolls to the top.
     */
    protected void selectTab(View tab) {
        if (searchField != null) {
            searchField.setText("");
        }
        if (!selectCategoryByName(tabCategoryMap.get(tab))) {
            scrollToPosition(0);
        }
        for (View t : tabCategoryMap.keySet()) {
            t.setSelected(tab == t);
        }
    }

    /**
     * A hidden category yields index -1, which is passed through to the layout manager unchanged.
     */
    protected void selectCategory(TattooCategory category) {
        scrollToPosition(adapter.indexOfCategory(category));
    }

    /**
     * Returns true on the first key match. A null name never matches because equals(null) is
     * false.
     */
    protected boolean selectCategoryByName(String categoryName) {
        for (TattooCategory category : adapter.getCategories()) {
            if (category.getKey().equals(categoryName)) {
                selectCategory(category);
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies the adapter, then scrolls with a zero offset so the target row sits at the top of
     * the grid.
     */
    protected void scrollToPosition(int position) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Marks the button selected, shows and focuses the field, and asks for the soft keyboard.
     */
    protected void showSearch() {
        searchField.setShowSoftInputOnFocus(true);
        searchButton.setSelected(true);
        searchField.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(searchField, 0);
    }

    /**
     * Example: "texts" selects the texts tab, while a key with no tab, such as a regular category,
     * selects the app tattoos tab. categoryName must not be null.
     */
    protected void updateTabSelection(String categoryName) {
        boolean anySelected = false;
        for (Map.Entry<View, String> entry : tabCategoryMap.entrySet()) {
            boolean selected = categoryName.equals(entry.getValue());
            anySelected |= selected;
            entry.getKey().setSelected(selected);
        }
        if (!anySelected) {
            appTattoosTab.setSelected(true);
        }
    }

    /**
     * Loads a banner, with a fallback ad id, only when the view and the ad layout exist.
     */
    @Override
    protected void markAdShown() {
        if (getView() != null && adLayout != null) {
            loadBannerWithFallback(getTattooApp().getBannerAdId(), getTattooApp().getFallbackBannerAdId(), adLayout, true);
        }
        super.markAdShown();
    }

    /**
     * The host activity must implement ChooserActionListener. Otherwise a ClassCastException
     * naming the activity is thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (ChooserActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTattooChooserActionSelected");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing arguments bundle or a missing key leaves the buy-all row visible.
        hideBuyAll = getArguments() != null && getArguments().getBoolean(HIDE_BUY_ALL_ARG, false);

        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    /**
     * Back first closes an open drawer, and only when the drawer is closed does it dismiss the
     * dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (drawerController != null && drawerController.isOpen()) {
                    drawerController.close();
                } else {
                    super.onBackPressed();
                }
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    protected int getLayoutResId() {
        return R.layout.tattoo_chooser;
    }

    /**
     * Order matters here: the adapter is built before the drawer, the drawer before the sort tabs,
     * and the sort tabs, search and tabs before the initial tab selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Computed once per process from a remote flag that defaults to true, which gives 3
        // columns; false gives 2.
        if (columnCount < 2) {
            columnCount = FirebaseHelper.getFCMBoolean(getContext(), "chooser_three_columns_enabled", true) ? DEFAULT_COLUMN_COUNT : 2;
        }

        // An empty or unknown saved name makes valueOf throw, and the exception is swallowed so
        // the default sort stays.
        if (savedInstanceState != null) {
            String sortMethodName = savedInstanceState.getString(SORT_METHOD_KEY, "");
            try {
                sortMethod = SortMethod.valueOf(sortMethodName);
            } catch (Exception ignored) {}
        }

        adLayout = (LinearLayout) view.findViewById(R.id.tattooChooser_adLayout);
        tabContainer = (ViewGroup) view.findViewById(R.id.tattooChooser_tabContainer);

        buyAllContainer = (ViewGroup) view.findViewById(R.id.tattooChooser_buyAllContainer);
        buyAllButton = view.findViewById(R.id.tattooChooser_buyAll);
        // Hidden in the pro version or when the argument asks for it. updateBannerVisibility
        // repeats this check later.
        buyAllContainer.setVisibility((isProVersion() || hideBuyAll) ? View.GONE : View.VISIBLE);
        buyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBuyAllClicked(TattooChooserDialogFragment.this);
                }
            }
        });

        // Posted to the grid so it runs on the UI thread. It skips while the grid is computing
        // layout, because RecyclerView rejects change notifications during layout. Only the rows
        // showing that path are redrawn.
        getTattooApp().getDownloadQueue().setListener(new PictureDownloadQueue.DownloadListener() {
            @Override
            public void onDownloadFinished(final FilePicture picture, boolean success) {
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || gridView.isComputingLayout()) {
                            return;
                        }
                        List<Integer> indices = adapter.getPictureIndices(picture.getPath());
                        if (indices != null && !indices.isEmpty()) {
                            for (Integer i : indices) {
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                });
            }
        });
        gridView = (RecyclerView) view.findViewById(R.id.tattooChooser_grid);
        // Without an item animator, notifyItemChanged redraws a row without a change animation.
        gridView.setItemAnimator(null);
        // createAdapter already runs initData and the first filter, so the listeners below attach
        // to a populated adapter.
        adapter = createAdapter();
        adapter.setLockBitmap(getMainActivity().getLockBitmap(), getMainActivity().getLockSizeObtainer());
        adapter.setNewLabelBitmap(getMainActivity().getNewLabelBitmap(), getMainActivity().getNewLabelSizeObtainer());
        adapter.setPictureClickListener(new TattooGridAdapter.PictureClickListener() {
            @Override
            public void onPictureClick(BitmapCacheConfig bitmap, TattooCategory category) {
                TattooItem picture = (TattooItem) bitmap;
                // Only pictures that are available are forwarded to the host.
                if (listener != null && picture.isAvailable(getActivity())) {
                    listener.onPictureSelected(TattooChooserDialogFragment.this, picture, category);
                }
            }
        });

        adapter.setProOnlyListener(new TattooGridAdapter.ProOnlyClickListener() {
            @Override
            public void onProOnlyClick(ProOnlyItem item) {
                if (listener != null) {
                    listener.onProOnlyClicked(TattooChooserDialogFragment.this, item);
                }
            }
        });
        // Same pattern as the download listener, keyed by the config entry's path.
        getTattooApp().getConfigManager().setListener(new TattooConfigManager.DownloadListener() {
            @Override
            public void onEntryDownloaded(final String path, boolean success) {
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || gridView.isComputingLayout()) {
                            return;
                        }
                        List<Integer> indices = adapter.getPictureIndices(path);
                        if (indices != null && !indices.isEmpty()) {
                            for (Integer i : indices) {
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                });
            }
        });

        gridView.setAdapter(adapter);
        layoutManager = adapter.createLayoutManager(getActivity());
        gridView.setLayoutManager(layoutManager);

        DrawerLayout drawer = (DrawerLayout) view.findViewById(R.id.tattooChooser_drawerLayout);
        // The drawer starts from the current categories, and setSortMethod replaces its list
        // whenever the sort changes.
        drawerController = new TattooChooserDrawer(getActivity(), drawer, getCategoryList(),
                new TattooChooserDrawer.OnTattooSelectedListener() {
                    @Override
                    public void onTattooSelected(TattooChooserDrawer drawer, TattooCategory category) {
                        if (category instanceof ProCategory) {
                            if (listener != null) {
                                listener.onProCategoryClicked(TattooChooserDialogFragment.this);
                            }
                            drawer.close();
                        } else if (category instanceof ShareCategory) {
                            if (listener != null) {
                                listener.onShareClicked(TattooChooserDialogFragment.this);
                            }
                            drawer.close();
                        } else {
                            // Clears the search before scrolling so the chosen category is
                            // visible, then syncs the tabs to its key.
                            if (searchField != null) {
                                searchField.setText("");
                            }
                            selectCategory(category);
                            drawer.close();
                            updateTabSelection(category.getKey());
                        }
                    }
                });
        drawerButton = view.findViewById(R.id.tattooChooser_drawerButton);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerController.open();
            }
        });

        // setupSortTabs needs both the adapter and the drawer, setupSearch reads the adapter's
        // tags, and setupTabs checks the adapter's categories.
        setupSortTabs(view);
        setupSearch(view, savedInstanceState != null && savedInstanceState.getBoolean(SEARCH_ENABLED_KEY, false));
        setupTabs(view);

        // With only the app tattoos tab present, the tab row is hidden.
        if (tabCategoryMap.size() < 2) {
            tabContainer.setVisibility(View.GONE);
        }

        // Null categories, reported when no row is visible, leave the tab selection unchanged.
        adapter.setCategorySelectListener(new TattooGridAdapter.CategorySelectListener() {
            @Override
            public void onCategorySelected(TattooCategory category) {
                if (category != null) {
                    updateTabSelection(category.getKey());
                }
            }
        });
        // Starts at the top of the list with the app tattoos tab selected.
        selectTab(appTattoosTab);

        String categoryName = null;
        if (getArguments() != null) {
            categoryName = getArguments().getString(DEFAULT_CATEGORY_ARG);
        }
        // A default category from the arguments overrides that start position, provided a category
        // has that key.
        if (categoryName != null) {
            selectCategoryByName(categoryName);
        }
        return view;
    }

    /**
     * Unregisters the download listeners first so that no new grid updates are posted, then
     * detaches and destroys the adapter, which returns the pooled thumbnails.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getTattooApp().getDownloadQueue().setListener(null);
        getTattooApp().getConfigManager().setListener(null);
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }
        if (searchField != null && searchField instanceof ClearableAutoCompleteTextView) {
            ((ClearableAutoCompleteTextView)searchField).setClearBitmap(null);
        }
        if (clearBitmap != null) {
            clearBitmap.recycle();
            clearBitmap = null;
        }
        // Also empties the app-wide thumbnail cache.
        AppConsts.thumbnailCache.evictAll();
        // Any failure while dismissing the static report dialog is ignored, and the field is
        // cleared either way.
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } catch (Throwable ignore) {
            }
            alertDialog = null;
        }
    }

    /**
     * Drops the host reference. The click handlers check listener for null before calling it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Saves the sort name and whether search was visible, and onCreateView reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SORT_METHOD_KEY, sortMethod.name());
        outState.putBoolean(SEARCH_ENABLED_KEY, isSearchVisible());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Refreshing refilters, so pro-only placeholders appear or disappear when pro status changes.
     */
    @Override
    public void updateBannerVisibility(boolean isProVersion, boolean bannerVisible) {
        super.updateBannerVisibility(isProVersion, bannerVisible);
        refreshAdapter();
        if (buyAllContainer != null) {
            buyAllContainer.setVisibility((isProVersion || hideBuyAll) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Updates the tab states, refilters the adapter, and rebuilds the drawer list, because
     * trending is present under POPULAR and absent under NEW.
     */
    protected void setSortMethod(SortMethod method) {
        sortMethod = method;
        popularityTab.setSelected(method == SortMethod.POPULAR);
        newTab.setSelected(method == SortMethod.NEW);
        adapter.setSortMethod(method);
        drawerController.setTattoos(getCategoryList());
    }

    /**
     * Builds the adapter with the activity's pictures manager and the app's priority setting.
     * Overriding this lets another adapter be used.
     */
    protected TattooGridAdapter createAdapter() {
        return new TattooGridAdapter(getMainActivity(), getMainActivity().getPicturesManager(), getTattooApp().isPriorityShown());
    }

    /**
     * The pro and share pseudo-categories come first, followed by the adapter's categories in
     * their current sorted order.
     */
    protected List<TattooCategory> getCategoryList() {
        List<TattooCategory> categories = new ArrayList<>();
        categories.add(new ProCategory());
        categories.add(new ShareCategory());
        if (adapter != null) {
            categories.addAll(adapter.getCategories());
        }
        return categories;
    }

}
