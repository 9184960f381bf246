/*
 * Shows a tabbed picture-chooser dialog with one grid per category and handles unlocking locked
 * pictures through a purchase, a survey, a rewarded ad or an app share. onCreateDialog builds the
 * tab host and a buy dialog once; onPrepareDialog then picks the starting tab or decides which
 * free unlock option the buy dialog offers on each show. Grid clicks either dismiss the chooser
 * for unlocked items or open the buy dialog. Every unlock path ends in unlockPicture, which
 * records the picture and refreshes the visible grid. pendingPictureName carries the picture being
 * unlocked across ad callbacks, share results and activity recreation.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.mediation.ApplovinAdapter;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdRewardedCallback;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.FirebaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class PicsActivity extends BaseActivity {
    /**
     * Bundle key for the tab tag to select when the pics dialog is prepared.
     */
    private static final String DEFAULT_TAB_KEY = "picsDefaultTabCategoryName";
    /**
     * Saved-state key under which pendingPictureName survives activity recreation.
     */
    private static final String LAST_UNLOCK_KEY = "lastUnlockTattooPictureNameChosen";
    /**
     * Request code for the share intent; onActivityResult treats its return as a completed share
     * unlock.
     */
    protected static final int REQUEST_UNLOCK = 210;

    private static final int DIALOG_PICS = 100001;
    private static final int DIALOG_BUY = 100002;

    /**
     * Survey manager used as the "purchase" unlock route; it stays null until setAdsInitDone runs
     * and the survey is enabled.
     */
    protected PollfishSurveyManager billingHelper;
    /**
     * Picture awaiting an ad or share reward; it is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    protected String pendingPictureName;

    protected TabHost tabHost;
    /**
     * Grid for each category, keyed by category key in tab order; an entry is added only when its
     * tab content is first created.
     */
    protected LinkedHashMap<String, GridView> tabGrids = new LinkedHashMap<String, GridView>();
    protected ViewGroup buyAllContainer;
    protected View buyAllButton;
    /**
     * Hash of the category list used to build the current tabs; null until setupTabs first runs.
     */
    protected Integer categoriesHash;
    protected AlertDialog buyDialog;

    protected List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();

    protected Bitmap lockBitmap;
    protected Bitmap newLabelBitmap;
    protected GridPictureImageView.SizeObtainer lockSizeObtainer;
    protected GridPictureImageView.SizeObtainer newLabelSizeObtainer;

    private static final String NAME_KEY = "name";

    protected abstract List<TattooCategory> getCategories();

    protected boolean shouldShowTabTitles() {
        return false;
    }

    protected void addCategoryTab(TabHost.TabSpec tabSpec, TabHost tabHost, TattooCategory category) {
        // The tab icon is a fresh BitmapDrawable over the category's loaded bitmap, labelled with
        // the localized name.
        tabSpec.setIndicator(createTabIndicator(tabHost, category.getLocalizedName(this), new BitmapDrawable(getResources(), category.loadBitmap(this))));
    }

    protected void shareApp() {
        shareAppForResult(null);
    }

    /**
     * With a non-null requestCode the share is started for a result, so onActivityResult can
     * reward it; with null it is fire-and-forget.
     */
    protected void shareAppForResult(Integer requestCode) {
        Intent share = new Intent();
        share.setAction("android.intent.action.SEND");
        share.putExtra("android.intent.extra.TEXT", getString(R.string.share_application_text, "https://play.google.com/store/apps/details?id=" + getPackageName()));
        share.setType("text/plain");

        // When no app can handle a text/plain SEND intent, a toast is shown instead of starting
        // anything.
        if (share.resolveActivity(getPackageManager()) != null) {
            if (requestCode != null) {
                startActivityForResult(share, requestCode);
            } else {
                startActivity(share);
            }
        } else {
            Toast.makeText(PicsActivity.this, R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picture name travels in the dialog args so onPrepareDialog can wire the unlock button to
     * it on each show.
     */
    protected void showUnlockDialog(String pictureName) {
        Bundle bundle = new Bundle();
        bundle.putString(NAME_KEY, pictureName);
        showDialog(DIALOG_BUY, bundle);
    }

    protected void showPicsDialog() {
        // A null category keeps whichever tab was current, and the empty key makes the analytics
        // event "opened_PicsDialog".
        showPicsDialogForCategory(null, "");
    }

    protected void showPicsDialogForCategory(final String categoryName, final String categoryNameKey) {
        List<TattooCategory> categories = getCategories();

        // Hash changed, so we should close dialog and reset all tab-related stuff
        if (categoriesHash != null && categoriesHash != categories.hashCode()) {
            tabGrids = new LinkedHashMap<String, GridView>();
            tabHost = null;
            removeDialog(DIALOG_PICS);
        }

        // Redraws the visible grid so lock badges match unlocks made since the dialog was last
        // shown.
        refreshCurrentTab();

        Bundle bundle = new Bundle();
        bundle.putString(DEFAULT_TAB_KEY, categoryName);
        // The tab selection happens in onPrepareDialog, which reads DEFAULT_TAB_KEY from this
        // bundle.
        showDialog(DIALOG_PICS, bundle);
        getTattooApp().sendEvent("opened_" + categoryNameKey + "PicsDialog");
    }

    protected void unlockWithAd(final String pictureName) {

        // Nothing happens when no ad manager has an ad ready.
        if (isAdReady()) {
            // Stored before the ad shows so the picture can still be unlocked if the activity is
            // recreated while the ad is on screen.
            pendingPictureName = pictureName;
            // Recorded as the last route used so that onPrepareDialog offers the survey next time
            // both options are available.
            UsageManager.setLastUnlockedWithAd(this, true);
            AdHelper.showFirstAvailableAd(new AdRewardedCallback() {
                @Override
                public void onRewardGranted(IAdManager adManager) {
                    super.onRewardGranted(adManager);
                    unlockPicture(pictureName);
                }
            }, adManagers.toArray(new IAdManager[0]));
        }
    }

    protected void unlockWithPurchase(final String pictureName) {
        // When the survey manager is missing or not ready the call does nothing.
        if (isBillingReady()) {
            billingHelper.show(new PollfishSurveyManager.SurveyListener() {
                @Override
                void onCompleted(PollfishSurveyManager surveyManager) {
                    unlockPicture(pictureName);
                }
            });
            UsageManager.setLastUnlockedWithAd(this, false);
        }
    }

    @Override
    protected void onPurchaseSuccess(boolean restore, boolean alreadyPurchased, boolean buyAll) {
        super.onPurchaseSuccess(restore, alreadyPurchased, buyAll);

        // Invalidating every built grid redraws lock badges, since isPictureUnlocked now reports
        // the pro version.
        for (GridView gridView : tabGrids.values())
            gridView.invalidateViews();

        // The buy-all strip exists only after the pics dialog has been created.
        if (buyAllContainer != null)
            buyAllContainer.setVisibility(AppConsts.isProVersion(this) ? View.GONE : View.VISIBLE);
    }

    protected View createTabIndicator(TabHost tabHost, CharSequence label, Drawable icon) {
        // Inflating against the tab widget without attaching gives the indicator the widget's
        // layout params.
        View tabIndicator = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pics_tab_indicator, tabHost.getTabWidget(), false);
        TextView title = (TextView)tabIndicator.findViewById(R.id.title);
        title.setText(label);
        title.setVisibility(shouldShowTabTitles() ? View.VISIBLE : View.GONE);
        ImageView picture = (ImageView)tabIndicator.findViewById(R.id.icon);
        picture.setImageDrawable(icon);
        return tabIndicator;
    }

    protected View findBuyAllButton(View dialogView) {
        return dialogView.findViewById(R.id.pics_buy_all);
    }

    protected ViewGroup findBuyAllContainer(View dialogView) {
        return (ViewGroup)dialogView.findViewById(R.id.pics_buy_all_container);
    }

    protected GridView findPicsGrid(ViewGroup tabContent) {
        return (GridView)tabContent.findViewById(R.id.pics_grid);
    }

    protected ViewGroup inflateGridLayout(String tag) {
        // The tag is ignored here; every tab uses the same grid layout.
        return (ViewGroup)getLayoutInflater().inflate(getGridLayoutId(), null);
    }

    /**
     * Builds one tab's content: an optional title, then a grid whose adapter draws the category's
     * items at the given cell size and whose clicks route to selection or unlocking.
     */
    protected ViewGroup createCategoryGrid(String tabName, final TattooCategory category, int gridSpacing, Point gridItemSize) {
        ViewGroup tabContent = inflateGridLayout(tabName);

        TextView gridTitle = findGridTitle(tabContent);
        if (gridTitle != null)
            gridTitle.setText(category.getLocalizedName(this));

        GridView gridView = findPicsGrid(tabContent);
        gridView.setNumColumns(getGridColumns());
        gridView.setVerticalSpacing(gridSpacing);
        gridView.setHorizontalSpacing(gridSpacing);
        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Clearing a recycled cell's images drops its bitmap references while it waits in
                // the scrap heap.
                if (view instanceof GridPictureImageView) {
                    ((GridPictureImageView)view).setImages(null, null, null, null);
                }
            }
        });
        gridView.setAdapter(new PictureGridAdapter(PicsActivity.this, category, gridItemSize.x, gridItemSize.y));
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TattooItem tattoo = (TattooItem)parent.getItemAtPosition(position);
                // onItemUnlocked is notified whether or not the item is unlocked; only unlocked
                // items close the chooser, and locked ones open the buy dialog keyed by the item
                // path.
                boolean isUnlocked = isItemUnlocked(tattoo, category);
                onItemUnlocked(tattoo, isUnlocked);
                if (isUnlocked) {
                    dismissDialog(DIALOG_PICS);
                } else {
                    showUnlockDialog(tattoo.getPath());
                }
            }
        });
        return tabContent;
    }

    protected TabHost findTabHost(View dialogView) {
        return (TabHost)dialogView.findViewById(R.id.tabhost);
    }

    protected TextView findGridTitle(ViewGroup tabContent) {
        return (TextView)tabContent.findViewById(R.id.pics_grid_title);
    }

    /**
     * Cells are square and sized from a share of the dialog width. Example with a 1000 px dialog
     * and 3 columns: gridItemWidth is 750, each cell is (int)(750 / 3.5) = 214, and spacing is
     * (750 - 642) / 4 = 27.
     */
    protected void setupTabs(TabHost tabHost, int dialogWidth, int dialogHeight) {

        int gridItemWidth = scaleTabSize(dialogWidth);
        final int gridItemSize = (int)(gridItemWidth / (getGridColumns() + 0.5f));
        final int gridSpacing = (gridItemWidth - (gridItemSize * getGridColumns())) / (getGridColumns() + 1);

        List<TattooCategory> categories = getCategories();
        // Remembered so showPicsDialogForCategory can tell when the category list has changed and
        // rebuild the tabs.
        categoriesHash = categories.hashCode();
        for (final TattooCategory category : categories) {
            final String categoryKey = category.getKey();
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(categoryKey);
            // The content factory runs only when the tab host first creates that tab's content,
            // and that is when the grid is registered in tabGrids.
            tabSpec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {

                    ViewGroup tabContent = createCategoryGrid(tag, category, gridSpacing, new Point(gridItemSize, gridItemSize));

                    GridView gridView = findPicsGrid(tabContent);
                    tabGrids.put(categoryKey, gridView);
                    return tabContent;
                }
            });
            addCategoryTab(tabSpec, tabHost, category);
            tabHost.addTab(tabSpec);
        }
    }

    protected void dismissPicsDialog() {
            // Any error is swallowed, so calling this when the dialog was never shown is harmless.
            try {
                dismissDialog(DIALOG_PICS);
            } catch (Throwable e) {
            }
    }

    /**
     * Decoded lazily once and shared by every grid cell; onDestroy recycles it.
     */
    public Bitmap getLockBitmap() {
        if (lockBitmap == null) {
            lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
        }
        return lockBitmap;
    }

    public GridPictureImageView.SizeObtainer getLockSizeObtainer() {
        return lockSizeObtainer;
    }

    public Bitmap getNewLabelBitmap() {
        if (newLabelBitmap == null) {
            newLabelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_label);
        }
        return newLabelBitmap;
    }

    public GridPictureImageView.SizeObtainer getNewLabelSizeObtainer() {
        return newLabelSizeObtainer;
    }

    protected Point getDialogSize()
    {
        // Example for a 1080 x 1920 screen: 1080 * 0.94 gives 1015 and 1920 * 0.92 gives 1766
        // after truncation.
        int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.94f);
        int height = (int)(getResources().getDisplayMetrics().heightPixels * 0.92f);

        return new Point(width, height);
    }

    protected int getGridLayoutId() {
        return R.layout.pics_grid;
    }

    protected int getWindowLayoutId() {
        return R.layout.pics_window;
    }

    protected int getGridColumns() {
        return 3;
    }

    protected int scaleTabSize(int dialogWidth) {
        return (int)(0.75f * dialogWidth);
    }

    protected int getTabOrientation() {
        return LinearLayout.VERTICAL;
    }

    /**
     * Rebuilds the list from scratch. AdMob comes first when its unit id is set, and Unity is
     * added when both its game and placement ids are set. This list order is the order handed to
     * AdHelper.showFirstAvailableAd.
     */
    protected void initAdManagers() {
        adManagers = new ArrayList<AbstractAdManager>();

        String admobUnitId = getTattooApp().getAdmobRewardedUnitId();
        if (!TextUtils.isEmpty(admobUnitId)) {
            // The ApplovinAdapter class is registered with an empty Bundle of extras in the
            // adapter map given to the AdMob manager.
            HashMap adAdapters = new HashMap();
            adAdapters.put(ApplovinAdapter.class, new Bundle());
            AdmobRewardedAdManager manager = new AdmobRewardedAdManager(this, admobUnitId, adAdapters);
            // After recreation a restored pending picture gets its own reward listener, so a
            // reward delivered to the new manager still unlocks it.
            if (!TextUtils.isEmpty(pendingPictureName)) {
                manager.setAdListener(new AdRewardedCallback() {
                    @Override
                    public void onRewardGranted(IAdManager adManager) {
                        super.onRewardGranted(adManager);
                        unlockPicture(pendingPictureName);
                    }
                });
            }
            adManagers.add(manager);
        }

        String unityId = getTattooApp().getUnityPlacementId();
        if (!TextUtils.isEmpty(getTattooApp().getUnityGameId()) && !TextUtils.isEmpty(unityId)) {
            adManagers.add(new UnityAdManager(this, unityId));
        }
    }
    
    /**
     * Only the visible tab is invalidated, because the adapter draws images only for cells whose
     * category is the current tab.
     */
    protected void refreshCurrentTab() {
        if (tabHost != null) {
            String categoryKey = tabHost.getCurrentTabTag();
            GridView currentGrid = tabGrids.get(categoryKey);
            if (currentGrid != null) {
                currentGrid.invalidateViews();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return for REQUEST_UNLOCK unlocks the pending picture whatever resultCode the share
        // activity reports, and marks the share route as used so it is not offered again.
        if (requestCode == REQUEST_UNLOCK && !TextUtils.isEmpty(pendingPictureName)) {
            unlockPicture(pendingPictureName);
            UsageManager.setUnlockedWithShare(this, true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pendingPictureName = savedInstanceState.getString(LAST_UNLOCK_KEY);
        }

        // Places the lock badge in the bottom-right corner, inset by 2% of the larger area side
        // and limited to 25% of the width and 30% of the height. Example with a 200x200 area and a
        // 64x64 image: the margin is 4, the width limit is 50, the height is min(60, 50) = 50 and
        // the width is min(50, 50) = 50, giving the rect (146, 146, 196, 196).
        lockSizeObtainer = new GridPictureImageView.SizeObtainer() {
            @Override
            public RectF getRect(RectF rectF, int imageWidth, int imageHeight, int areaWidth, int areaHeight) {
                float margin = Math.max(areaWidth, areaHeight) * 0.02f;

                float rightMargin = areaWidth - margin;
                float bottomMargin = areaHeight - margin;

                final float widthLimit = areaWidth * 0.25f;

                float height = Math.min(areaHeight * 0.3f, widthLimit * imageWidth / imageHeight);
                float width = Math.min(widthLimit, imageWidth * height / imageHeight);

                RectF result = new RectF(rightMargin - width, bottomMargin - height, rightMargin, bottomMargin);

                return result;
            }
        };

        // The new label always covers the top-left quarter of the cell; for 200x200 that is (0, 0,
        // 100, 100).
        newLabelSizeObtainer = new GridPictureImageView.SizeObtainer() {
            @Override
            public RectF getRect(RectF rectF, int imageWidth, int imageHeight, int areaWidth, int areaHeight) {
                RectF result = new RectF(0, 0, areaWidth * 0.5f, areaHeight * 0.5f);

                return result;
            }
        };
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Android calls this once per dialog id and caches the result, so this setup reruns only
        // after removeDialog.
        switch (id) {
            case DIALOG_PICS:
                Point dialogSize = getDialogSize();

                LinearLayout windowView = (LinearLayout)getLayoutInflater().inflate(getWindowLayoutId(), null);

                tabHost = findTabHost(windowView);
                tabHost.setup();
                tabHost.getTabWidget().setOrientation(getTabOrientation());
                // Switching tabs must redraw the new grid, because its cells skipped drawing
                // images while that tab was not current.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String key) {
                        GridView gridView = tabGrids.get(key);
                        gridView.invalidateViews();
                    }
                });

                setupTabs(tabHost, dialogSize.x, dialogSize.y);

                buyAllContainer = findBuyAllContainer(windowView);
                buyAllButton = findBuyAllButton(windowView);

                // Pro users never see the buy-all strip; onPurchaseSuccess updates it after a
                // purchase.
                buyAllContainer.setVisibility(AppConsts.isProVersion(this) ? View.GONE : View.VISIBLE);
                buyAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Like the buy dialog's buy button, it opens the pro dialog when that is
                        // enabled and otherwise starts the default purchase directly.
                        if (getTattooApp().isProDialogEnabled()) {
                            showProDialog(true);
                            getTattooApp().sendEvent("opened_prodialog_tattoochooser");
                        } else {
                            purchaseDefaultItem();
                        }
                    }
                });

                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the chooser empties the shared thumbnail cache to free memory.
                        AppConsts.thumbnailCache.evictAll();
                    }
                });

                dialog.setContentView(windowView, new ViewGroup.LayoutParams(dialogSize.x, dialogSize.y));

                return dialog;
            case DIALOG_BUY:
                // The message is a placeholder space because onPrepareDialog replaces it on every
                // show. The neutral button's real handler is also attached there.
                buyDialog = new AlertDialog.Builder(this).setTitle(R.string.pics_buy_dialog_title_new).setMessage(" ")
                        .setPositiveButton(R.string.pics_buy_dialog_button_buy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (getTattooApp().isProDialogEnabled()) {
                                    showProDialog(true);
                                    getTattooApp().sendEvent("opened_prodialog_tattoolocked");
                                } else {
                                    purchaseDefaultItem();
                                }
                            }
                        })
                        .setNeutralButton(R.string.pics_buy_dialog_button_unlock, null)
                        .setNegativeButton(android.R.string.cancel, null).create();

                return buyDialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        // Each ad manager gets its destroy call before the badge bitmaps are recycled and the grid
        // adapters are detached.
        for (AbstractAdManager v : adManagers) {
            if (v != null)
                v.onDestroy();
        }

        if (lockBitmap != null) {
            lockBitmap.recycle();
            lockBitmap = null;
        }
        if (newLabelBitmap != null) {
            newLabelBitmap.recycle();
            newLabelBitmap = null;
        }

        for (GridView gridView : tabGrids.values()) {
            // Detaching adapters releases the PictureGridAdapter instances and the cells they
            // hold.
            gridView.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        for (AbstractAdManager v : adManagers) {
            if (v != null)
                v.onPause();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_PICS:
                String defaultCategory = args.getString(DEFAULT_TAB_KEY);
                if (defaultCategory != null)
                    tabHost.setCurrentTabByTag(defaultCategory);

                break;
            case DIALOG_BUY:
                // Once the stored unlock count reaches the configured maximum, every free option
                // is turned off. Example: with a maximum of 3 and 3 unlocks, adReady, billingReady
                // and showShareOption are all false, so the neutral button is hidden and only
                // buying remains.
                final int timesOpened = UsageManager.getUnlockedCount(this);
                final boolean unlockNotAllowedShare = timesOpened >= getTattooApp().getMaxFreeUnlocks();
                boolean adReady = isAdReady() && !unlockNotAllowedShare;
                boolean billingReady = isBillingReady() && !unlockNotAllowedShare;
                // When both options are available, offer the one not used last time
                if (adReady && billingReady) {
                    if (UsageManager.wasLastUnlockedWithAd(this)) {
                        adReady = false;
                    } else {
                        billingReady = false;
                    }
                }
                // Sharing is a last resort: it needs the remote config flag, must not have been
                // used before, and is offered only when neither the ad nor the survey is.
                final boolean showShareOption = FirebaseHelper.getFCMBoolean(this, "tattoo_unlock_share_enabled", false) &&
                        !unlockNotAllowedShare &&
                        !UsageManager.wasUnlockedWithShare(this) &&
                        !adReady && !billingReady;

                final String pictureName = args.getString(NAME_KEY);
                String message = getString(R.string.pics_buy_dialog_message_buy);

                // The message adds at most one unlock hint, with priority survey, then ad, then
                // share, which is the same priority the neutral button follows.
                if (billingReady) {
                    message += "\n\n" + getString(R.string.pics_buy_dialog_message_unlock_survey);
                } else if (adReady) {
                    message += "\n\n" + getString(R.string.pics_buy_dialog_message_unlock);
                } else if (showShareOption) {
                    message += "\n\n" + getString(R.string.pics_buy_dialog_message_unlock_share);
                }
                buyDialog.setMessage(message);
                Button neutralButton = buyDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                final boolean showPurchaseOption = billingReady;
                final boolean showAdOption = adReady;
                // A click dispatches to the single option chosen above. Because this listener
                // replaces the button's own handler, the dialog is dismissed explicitly.
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showPurchaseOption) {
                            unlockWithPurchase(pictureName);
                        } else if (showAdOption) {
                            unlockWithAd(pictureName);
                        } else if (showShareOption) {
                            // Remembered so onActivityResult knows which picture to unlock when
                            // the share activity returns.
                            pendingPictureName = pictureName;
                            shareAppForResult(REQUEST_UNLOCK);
                        }

                        buyDialog.dismiss();
                    }
                });

                neutralButton.setVisibility(adReady || billingReady || showShareOption ? View.VISIBLE : View.GONE);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The survey manager exists only after setAdsInitDone, so earlier resumes skip it.
        if (billingHelper != null) {
            billingHelper.ensureInitialized();
        }

        for (AbstractAdManager v : adManagers) {
            if (v != null)
                v.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(LAST_UNLOCK_KEY, pendingPictureName);
    }

    @Override
    protected void setAdsInitDone() {

        // Managers are built here rather than in onCreate, after the base class signals that ad
        // initialisation is done.
        initAdManagers();

        if (getTattooApp().isSurveyEnabled()) {
            billingHelper = new PollfishSurveyManager(this);
        }

        super.setAdsInitDone();
    }

    public boolean isPictureUnlocked(TattooItem item) {
        // Free items, the pro version, and pictures recorded by UsageManager all count as
        // unlocked.
        return item.isEnabled() || AppConsts.isProVersion(this) || UsageManager.isPictureUnlocked(this, item.getPath());
    }

    public boolean isItemUnlocked(TattooItem item, TattooCategory category) {
        // A selected category unlocks all of its items even when isPictureUnlocked says no.
        return isPictureUnlocked(item) || category.isSelected();
    }


    public boolean shouldShowNewLabel(TattooItem item) {
        // The label shows only for persistent items added fewer than 7 days ago; at 6.5 days it
        // shows, at 7.0 it does not.
        float used = UsageManager.getDaysSinceAdded(this, item.getPath());
        return item.isPersistent() && used < 7.0f;
    }

    protected boolean isBillingReady() {
        return billingHelper != null && billingHelper.isReady();
    }

    public boolean isAdFree() {
        return AppConsts.isProVersion(this);
    }

    protected boolean isAdReady() {
        // True as soon as any manager reports a ready ad; an empty list yields false.
        for (AbstractAdManager v : adManagers) {
            if (v.isAdReady())
                return true;
        }
        return false;
    }

    protected void onPictureUnlocked(String pictureName) {
        refreshCurrentTab();
    }

    protected abstract void onItemUnlocked(BitmapCacheConfig item, boolean unlocked);

    protected void notifyGridsChanged() {
        if (tabGrids != null)
            for (GridView grid : tabGrids.values()) {
                // Unlike refreshCurrentTab, this notifies every built grid's adapter, not just the
                // visible one.
                PictureGridAdapter grideAdapter = (PictureGridAdapter)grid.getAdapter();
                if (grideAdapter != null)
                    grideAdapter.notifyDataSetChanged();
            }
    }

    protected void unlockPicture(String pictureName) {
        // Recorded through the application context, so the unlock is stored independent of this
        // activity instance.
        UsageManager.addUnlockedPicture(getApplicationContext(), pictureName);
        Toast.makeText(getApplicationContext(), R.string.pics_element_unlocked, Toast.LENGTH_SHORT).show();
        onPictureUnlocked(pictureName);
        // The analytics event carries the unlock count read after this picture was recorded.
        getTattooApp().sendEvent("unlocked_tattoos_count_" + UsageManager.getUnlockedCount(getApplicationContext()));
    }

    /**
     * Adapts a category's items to square GridPictureImageView cells sized by setupTabs. It draws
     * thumbnails and badges only while its category's tab is current.
     */
    public class PictureGridAdapter extends ArrayAdapter<BitmapCacheConfig> {

        private Context context;

        private TattooCategory category;

        private int itemWidth;
        private int itemHeight;

        public PictureGridAdapter(Context context, TattooCategory category, int itemWidth, int itemHeight) {
            // The item list comes straight from the category, and getView below supplies every
            // cell view itself.
            super(context, android.R.layout.simple_list_item_1, category.getItems());
            this.context = context;
            this.category = category;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        private boolean isCurrentTab() {
            // Compares this adapter's category key with the tab host's current tag, which is the
            // key setupTabs used for the tab spec.
            return category.getKey().equals(tabHost.getCurrentTabTag());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TattooItem item = (TattooItem)getItem(position);

            GridPictureImageView pictureImage = null;
            // New cells get the fixed cell size and FIT_CENTER scaling; recycled cells are reused
            // as they are.
            if (convertView == null) {
                pictureImage = new GridPictureImageView(context);
                pictureImage.setLayoutParams(new GridView.LayoutParams(itemWidth, itemHeight));
                pictureImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                pictureImage = (GridPictureImageView)convertView;
            }

            // Cells of a non-current tab are returned without new images, which keeps off-screen
            // tabs from loading thumbnails until onTabChanged invalidates them.
            if (isCurrentTab()) {
                pictureImage.setLockSizeObtainer(lockSizeObtainer);
                pictureImage.setNewLabelSizeObtainer(newLabelSizeObtainer);

                pictureImage.setBackgroundColor(0xFFFFFFFF);

                // The new-label bitmap is passed only while the item counts as new, and the lock
                // bitmap only while the item is still locked.
                Bitmap rightUpperPicture = shouldShowNewLabel(item) ? getNewLabelBitmap() : null;
                Bitmap leftUpperPicture = !isItemUnlocked(item, category) ? getLockBitmap() : null;

                pictureImage.setImages(item.getThumbnail(getApplicationContext()), leftUpperPicture, rightUpperPicture, item.getOverlay());
            }

            return pictureImage;
        }
    }
}
