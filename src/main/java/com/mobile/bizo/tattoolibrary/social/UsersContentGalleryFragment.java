/*
 * Shows a paged grid of users' photo ids, filtered by a category spinner, a sort order and an
 * only-mine flag, along with an upload button. onCreateView reads the arguments, lets saved state
 * override them, builds the spinner and then the adapter. The first loadNextPage asks the main
 * activity for PAGE_SIZE ids, starting at the number of ids already held. New ids go into idSet,
 * an ordered set that drops duplicates, and loadedIds, the list shared with the adapter and the
 * click listener, is rebuilt from it. Scrolling near the end fetches more until a page adds
 * nothing, and picking a category restarts from offset zero.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.tattoolibrary.AdBaseFragment;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class UsersContentGalleryFragment extends AdBaseFragment {
    
    public static final String TAG = "UsersContentGallery";
    
    public static final String HIDE_UPLOAD_ARG = "hideUpload";
    /**
     * This holds an index into SortOrder.values(). Saved state overrides the sort and only-mine
     * arguments, while HIDE_UPLOAD_ARG is read from the arguments each time the view is built.
     */
    public static final String DEFAULT_SORT_ORDER_ARG = "defaultSortOrderIndex";
    public static final String DEFAULT_ONLY_MINE_ARG = "defaultOnlyMine";

    /**
     * Id of the "All" entry placed at spinner position 0; loadNextPage turns it into a null
     * category filter.
     */
    public static final int ALL_CATEGORY_ID = 1024;

    protected static final String KEY_LIST_SCROLL_POSITION = "listScrollPosition";
    protected static final String KEY_CATEGORY_POSITION = "categoryPosition";
    protected static final String KEY_SORT_ORDER_INDEX = "sortOrderIndex";
    protected static final String KEY_ONLY_MINE = "onlyMine";
    protected static final String KEY_IDS = "ids";

    protected static final int DEFAULT_PADDING = 2;
    
    /**
     * Number of ids requested per fetch; the fetch offset is idSet.size().
     */
    protected static final int PAGE_SIZE = 50;

	/**
	 * Request code for the system gallery pick, matched in onActivityResult.
	 */
	protected static final int REQUEST_PICK_IMAGE = 528;

	protected GridView gridView;
    protected ViewGroup mainLayout;

    protected List<Category> categories;
    protected ViewGroup categoryLayout;
    protected Spinner categorySpinner;

	protected UsersContentGalleryAdapter galleryAdapter;

	/**
	 * This list is handed to the adapter and to onPhotoSelected. loadNextPage clears and refills
	 * it in place from idSet.
	 */
	protected ArrayList<Integer> loadedIds = new ArrayList<Integer>();
    /**
     * Keeps fetch order and drops repeated ids; its size is the offset of the next fetch.
     */
    protected LinkedHashSet<Integer> idSet = new LinkedHashSet<Integer>();
    /**
     * Set when a fetch adds no new id, which stops the scroll listener from fetching again until a
     * category change clears it.
     */
    protected boolean endOfList;

    protected int scrollPosition;
    /**
     * Spinner position of the current category, kept equal to the spinner's selection so that
     * reselecting the same item does not reload.
     */
    protected int categoryPosition;
    protected int sortOrderIndex;
    protected boolean onlyMine;

    protected View uploadButton;

    protected Bitmap placeholderBitmap;
    protected Picasso picasso;

    protected GalleryActionListener actionListener;

    /**
     * Index chosen in the upload dialog: 0 is the system gallery and 1 is the app gallery.
     */
    protected int uploadChoice;
    protected AlertDialog uploadChoiceDialog;
    protected AlertDialog uploadPermissionDialog;

    /**
     * The host activity must implement this; onAttach casts the activity to it.
     */
    public interface GalleryActionListener {
        void onPhotoSelected(UsersContentGalleryFragment f, List<Integer> photoIds, int position);
        void onUploadRequested(UsersContentGalleryFragment f);
    }
    
    /**
     * Sizes each drop-down row to thumbnailSize and shows the category name with an icon loaded
     * through Picasso. The row matching the spinner's selected position is shown checked.
     */
    protected static class CategorySpinnerAdapter extends ArrayAdapter<Category> {
        
        protected LayoutInflater inflater;
        protected Spinner spinner;
        protected Point thumbnailSize;
        protected Picasso picasso;

        public CategorySpinnerAdapter(Context context, int textViewResourceId, List<Category> categories, Spinner spinner, Point thumbnailSize, Picasso picasso) {
            super(context, textViewResourceId, categories);
            inflater = LayoutInflater.from(context);
            this.spinner = spinner;
            this.thumbnailSize = thumbnailSize;
            this.picasso = picasso;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.users_content_category_dropdown_item, null);
            }
            
            ViewGroup rootLayout = (ViewGroup)convertView.findViewById(R.id.usersContentCategory_container);
            CheckedTextView categoryNameTextView = (CheckedTextView)convertView.findViewById(R.id.usersContentCategory_text);
            ImageView categoryImageView = (ImageView)convertView.findViewById(R.id.usersContentCategory_image);

            ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
            if(lp != null) {
                lp.height = thumbnailSize.y;
                lp.width = thumbnailSize.x;
                rootLayout.setLayoutParams(lp);
                
                // Padding is 5% and text size 40% of the row height: a 115 px row gets 5 px of
                // padding and 46 px text.
                int padding = (int)(lp.height * 0.05f);
                rootLayout.setPadding(0, padding, 0, padding);

                categoryNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lp.height * 0.4f);
            }
            
            Category category = getItem(position);
            categoryNameTextView.setText(category.getName());
            categoryNameTextView.setChecked(spinner.getSelectedItemPosition() == position);
            
            String imageUrl = UsersContentDownloadingService.categoryIconUrl((TattooLibraryApp)getContext().getApplicationContext(), category.getId());
            categoryImageView.setImageBitmap(null);
            // Requests carry TAG so onDestroyView can cancel them all at once; category_fallback
            // shows until the icon arrives.
            picasso.load(imageUrl).placeholder(R.drawable.category_fallback).tag(TAG).into(categoryImageView);

            return convertView;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner uses the same 40%-of-row-height text size as the drop-down rows.
            View view = super.getView(position, convertView, parent);
            if(view instanceof TextView) {
                ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, thumbnailSize.y * 0.4f);
            }
            return view;
        }
    }

    /**
     * Width is 45% of the screen width and height is 85% of that width: a 1080 px wide screen
     * gives 486 by 413 px.
     */
    protected Point createThumbnailSize() {
        int fullscreenWidth = getResources().getDisplayMetrics().widthPixels;

        int maxThumbnailWidth = (int) (fullscreenWidth * 0.45f);

        return new Point(maxThumbnailWidth, (int) (maxThumbnailWidth * 0.85f));
    }

    protected void setupAdapter() {
		// A restored id list is reused, and only an empty list triggers a fetch.
		if(loadedIds.isEmpty()) {
            loadNextPage();
        }

		// An existing adapter is reused when the view is built again.
		if (galleryAdapter == null) {
            Point thumbnailSize = createThumbnailSize();
			galleryAdapter = new UsersContentGalleryAdapter(getMainActivity(), thumbnailSize, placeholderBitmap, picasso, TAG, loadedIds);
		}

		gridView.setAdapter(galleryAdapter);
	}

    protected SortOrder currentSortOrder() {
        // An index outside sortOrders falls back to MOST_POPULAR. sortOrders must be assigned
        // first, which onCreateView does.
        return sortOrderIndex >= 0 && sortOrderIndex < sortOrders.length ? sortOrders[sortOrderIndex] : SortOrder.MOST_POPULAR;
    }

    protected void setupCategorySpinner(View parentView) {
        categoryLayout = (ViewGroup)parentView.findViewById(R.id.usersContent_categoryLayout);
        categorySpinner = (Spinner)parentView.findViewById(R.id.usersContent_category);

        try {
            // If the database read throws, the spinner still gets the All entry on its own.
            categories = getTattooApp().getUsersContentDb().getCategories();
        } catch (Throwable e) {
            Log.e("UCGalleryFragment", "Error while getting categories", e);
            categories = new ArrayList<Category>();
        }

        // Inserted at position 0, so a categoryPosition of 0 means all categories.
        categories.add(0, new Category(ALL_CATEGORY_ID, "All"));

        Point thumbnailSize = new Point();
        // Row height is 6% of the screen height and row width is five times that: a 1920 px tall
        // screen gives 115 by 575 px.
        thumbnailSize.y = (int)(getContext().getResources().getDisplayMetrics().heightPixels * 0.06f);
        thumbnailSize.x = (int)(thumbnailSize.y * 5f);
        CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
                categories, categorySpinner, thumbnailSize, picasso);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The listener also fires when the spinner settles on its initial item, and this
                // check skips a reload when the position has not changed. A new category empties
                // idSet and clears endOfList, so the next fetch starts at offset 0, and the grid
                // jumps back to the top on a later frame.
                if (position != categoryPosition) {
                    categoryPosition = position;
                    idSet.clear();
                    endOfList = false;
                    gridView.post(new Runnable() {
                      @Override
                      public void run() {
                          gridView.requestFocusFromTouch();
                          gridView.setSelection(0);
                      }
                    });
                    loadNextPage();
                }
			}

            @Override
			public void onNothingSelected(AdapterView<?> adapterView) {
                
			}
		});

        categorySpinner.setAdapter(adapter);
        // After setAdapter, which resets the selection to the first item.
        categorySpinner.setSelection(categoryPosition);
        categorySpinner.setDropDownWidth(thumbnailSize.x);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing intent or uri does nothing. If the uri resolves to a file path, the photo is
		// published as a file uri; otherwise the original uri is used.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
			Uri uri = data != null ? data.getData() : null;
			if (uri != null) {
				String fullPath = null;
				try {
					fullPath = FileHelper.getPathFromUri(getContext(), uri);
				} catch (Throwable e) {
					Log.e("UCGalleryFragment", "Could not obtain path from uri", e);
				}
				Uri localUri = fullPath != null ? Uri.fromFile(new File(fullPath)) : uri;
				if (getMainActivity() != null) {
					// A failed publish shows an error toast, and a completed one shows a
					// confirmation.
					getMainActivity().getUsersContentHelperInstance().publishPhoto(localUri, false, new SocialPoster.PublishListener() {
						@Override
						public void onPublishResult(SocialPoster socialPoster, boolean success) {
							if (!success) {
								Toast.makeText(getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onPhotoPublished(SocialPoster socialPoster) {
							Toast.makeText(getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails as soon as the fragment is attached, with a message naming the activity, if
            // the host lacks the listener.
            actionListener = (GalleryActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UsersContentGalleryFragment.GalleryActionListener");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.users_content_gallery, container, false);
        
        mainLayout = (ViewGroup)view.findViewById(R.id.usersContent_mainLayout);

        // Arguments supply the defaults, and the saved state read next overrides them.
        if (getArguments() != null) {
            sortOrderIndex = getArguments().getInt(DEFAULT_SORT_ORDER_ARG, 0);
            onlyMine = getArguments().getBoolean(DEFAULT_ONLY_MINE_ARG, false);
        }

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(KEY_LIST_SCROLL_POSITION, 0);
            sortOrderIndex = savedInstanceState.getInt(KEY_SORT_ORDER_INDEX, sortOrderIndex);
            onlyMine = savedInstanceState.getBoolean(KEY_ONLY_MINE, onlyMine);

            if (savedInstanceState.containsKey(KEY_IDS)) {
                loadedIds = savedInstanceState.getIntegerArrayList(KEY_IDS);
                // The next page starts after the restored ids.
                idSet.addAll(loadedIds);
            }
            // Restoring the category before the spinner is built lets setSelection land on it
            // without triggering a reload.
            categoryPosition = savedInstanceState.getInt(KEY_CATEGORY_POSITION, 0);
		}

        // Display names come from string resources. They are set on the shared enum constants each
        // time the view is built.
        sortOrders = SortOrder.values();
        for (SortOrder sortOrder : SortOrder.values()) {
            sortOrder.setDisplayName(getString(sortOrder.nameStringRes));
        }

		gridView = (GridView)view.findViewById(R.id.usersContent_gallery);
        // Vertical spacing is 1% of the display height, so a 1920 px display gives 19 px.
        int doubleVerticalSpacing = (int) (getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.01f);
        gridView.setVerticalSpacing(doubleVerticalSpacing);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host receives the whole loaded list together with the tapped index.
                actionListener.onPhotoSelected(UsersContentGalleryFragment.this, loadedIds, position);
            }
        });

        uploadButton = view.findViewById(R.id.usersContent_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 0 is the system gallery and item 1 is the app gallery; uploadChoice starts
                // at 1, so the app gallery is preselected.
                String[] items = new String[]{getString(R.string.users_content_upload_system_gallery), getString(R.string.users_content_upload_app_gallery)};
                uploadChoice = 1;
                uploadChoiceDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.users_content_upload_title)
                        .setSingleChoiceItems(items, uploadChoice, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploadChoice = which;
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any choice other than 0 goes to the host's upload flow.
                                if(uploadChoice == 0) {
                                    requestSystemGalleryPick();
                                } else {
                                    actionListener.onUploadRequested(UsersContentGalleryFragment.this);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        // INVISIBLE hides the button but keeps its space in the layout.
        uploadButton.setVisibility(((getArguments() != null  && getArguments().getBoolean(HIDE_UPLOAD_ARG))
                || !getTattooApp().isPublishToGalleryEnabled()) ? View.INVISIBLE : View.VISIBLE);

        placeholderBitmap = getMainActivity().getUsersContentDefaultThumb();
        picasso = getMainActivity().getPicasso();

		// This must come before setupAdapter, because loadNextPage reads categories and
		// categoryPosition.
		setupCategorySpinner(view);

		setupAdapter();

        // The restored position is applied only when the restored list still reaches it.
        if (scrollPosition < galleryAdapter.getCount()) {
            gridView.setSelection(scrollPosition);
        }
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // With 50 ids loaded, a first visible item of 20 and 6 visible items give 20 + 6 + 25
            // = 51, which is above 50, so the next page is requested.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load more items when the end of the list comes close
                if (!endOfList && firstVisibleItem + visibleItemCount + 25 > loadedIds.size()) {
                    loadNextPage();
                }
            }
        });

		return view;
	}
    
    protected int getFirstVisiblePosition() {
        return gridView != null ? gridView.getFirstVisiblePosition() : 0;
    }

    protected void requestSystemGalleryPick() {
        final Runnable pick = new Runnable() {
            @Override
            public void run() {
                getMainActivity().startGalleryIntent(REQUEST_PICK_IMAGE, UsersContentGalleryFragment.this);
            }
        };

        // The info dialog appears until the user accepts it once. Cancelling leaves the flag
        // unset, so the dialog shows again next time.
        if (UsageManager.isUploadSystemGalleryInfoShown(getActivity())) {
            pick.run();
        } else {
            uploadPermissionDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.users_content_upload_system_gallery_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UsageManager.setUploadSystemGalleryInfoShown(getActivity(), true);
                            pick.run();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    protected void loadNextPage() {
		// Clearing here loses nothing, because loadedIds is rebuilt from idSet below.
		loadedIds.clear();
        List<Integer> photoIds = new ArrayList<Integer>();

        SortOrder sortOrder = currentSortOrder();
        int categoryId = categories.get(categoryPosition).getId();

        // null means no category filter.
        Integer selectedCategory = categoryId == ALL_CATEGORY_ID ? null : categoryId;
        // authorHash stays null when onlyMine is off or the lookup throws. It is the empty string
        // when no local author is stored, and otherwise the SHA-256 of the author.
        String authorHash = null;
        if (onlyMine) {
            try {
                String localAuthor = getTattooApp().getUsersContentDb().getLocalAuthor();
                if (localAuthor != null) {
                    authorHash = HashHelper.calculateSHA256(localAuthor);
                } else {
                    authorHash = "";
                }
            }
            catch (Throwable e) {
                Log.e("UCGalleryFragment", "Error while getting local user hash", e);
            }
        }

        // Only MOST_POPULAR and MOST_RECENT are fetched; any other order, such as RANDOM_ORDER,
        // throws.
        if (sortOrder == SortOrder.MOST_POPULAR) {
            // After 50 held ids, this call asks for 50 more starting at offset 50.
            photoIds = getMainActivity().getPopularPhotoIds(selectedCategory, authorHash,idSet.size(), PAGE_SIZE);
        } else if (sortOrder == SortOrder.MOST_RECENT) {
            photoIds = getMainActivity().getRecentPhotoIds(selectedCategory, authorHash,idSet.size(), PAGE_SIZE);
        } else {
            throw new RuntimeException("SortOrder=" + sortOrder + " is not supported by loadNextPage");
        }

        // The set drops ids it already holds. endOfList becomes true when its size does not grow,
        // as with an empty page or a page of known ids.
        int oldCount = idSet.size();
        idSet.addAll(photoIds);

        loadedIds.addAll(idSet);

        endOfList = oldCount == idSet.size();

		if (galleryAdapter != null) {
			galleryAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

        if (placeholderBitmap != null) {
            placeholderBitmap = null;
        }

		if (galleryAdapter != null) {
			// The adapter is released but not cleared, so setupAdapter reuses it if the view is
			// built again.
			galleryAdapter.release();
		}

        if(gridView != null) {
		    gridView.setAdapter(null);
        }

        if(picasso != null) {
            // Cancels every Picasso request tagged with TAG, including the spinner icon loads.
            picasso.cancelTag(TAG);
            picasso = null;
        }

        // Either dialog may never have been created. Any failure of dismiss, including on a null
        // dialog, is swallowed.
        try {
            uploadChoiceDialog.dismiss();
        } catch (Throwable e) {}

        try {
            uploadPermissionDialog.dismiss();
        } catch (Throwable e) {}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // These values are saved only once the view exists. Saving the id list lets a recreated
        // view show it without refetching.
        if(gridView != null) {
            outState.putInt(KEY_LIST_SCROLL_POSITION, getFirstVisiblePosition());
            outState.putIntegerArrayList(KEY_IDS, loadedIds);
            outState.putInt(KEY_SORT_ORDER_INDEX, sortOrderIndex);
            outState.putBoolean(KEY_ONLY_MINE, onlyMine);
        }
        if(categorySpinner != null) {
            // The category is taken from the spinner's current selection.
            outState.putInt(KEY_CATEGORY_POSITION, categorySpinner.getSelectedItemPosition());
        }
    }

    protected int getHeaderOffset() {
        return 0;
    }

    /**
     * Each value carries a string resource id for its label. onCreateView copies the resolved text
     * in through setDisplayName, and toString returns it, or null before that.
     */
    enum SortOrder {
        MOST_POPULAR(R.string.users_content_sort_popular),
        MOST_RECENT(R.string.users_content_sort_recent),
        RANDOM_ORDER(R.string.users_content_sort_random);

        public final int nameStringRes;

        private String name;

        SortOrder(int nameStringRes) {
            this.nameStringRes = nameStringRes;
        }

        /**
         * MOST_POPULAR puts important photos first, then higher like counts. MOST_RECENT sorts by
         * publish datetime in descending order. Other orders treat all photos as equal.
         */
        public int compare(UsersContentPhoto p1, UsersContentPhoto p2) {
            int importanceCompare = compareImportance(p1, p2);
            switch(this) {
                case MOST_POPULAR:
                    // Likes are compared p2 against p1 so that higher counts come first: 10 likes
                    // against 3 gives a negative result, placing p1 first.
                    return importanceCompare != 0 ? importanceCompare : Integer.valueOf(p2.getLikesCount()).compareTo(p1.getLikesCount());
                case MOST_RECENT:
                    return p2.getPublishDatetime().compareTo(p1.getPublishDatetime());
                default:
                    return 0;
            }
        }

        protected int compareImportance(UsersContentPhoto p1, UsersContentPhoto p2) {
            int p1important = (p1.isImportant() ? 1 : 0);
            int p2important = (p2.isImportant() ? 1 : 0);
            // A negative result means p1 is important and p2 is not, so p1 sorts first.
            return p2important - p1important;
        }

        public void setDisplayName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Filled from SortOrder.values() in onCreateView; currentSortOrder indexes into it.
     */
    protected SortOrder[] sortOrders;
}
