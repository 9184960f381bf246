/*
 * Shows the device's photos as a grid of square thumbnails and passes taps to the hosting activity
 * through GalleryCallback. onCreateView finds the grid, restores the saved scroll index, takes the
 * activity's bitmap pool and calls setupGrid. setupGrid reloads the photo list without the
 * filtered uri, swaps in a new adapter backed by a shared thumbnail loader, and restores the
 * scroll index. The loader is created once and stored on the main activity so that later grids
 * reuse it. clearAdapter detaches the adapter and returns all pooled bitmaps; it runs before each
 * rebuild and when the view is destroyed.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class GalleryFragment extends AdBaseFragment {
	/**
	 * The hosting activity must implement this; onAttach casts the activity to it and fails if it
	 * does not.
	 */
	public interface GalleryCallback {
		public void onPhotoClicked(GalleryFragment sender, List<GalleryPhotos.Photo> photos, int selection);
	}

	private GalleryCallback callback;
	private GridView gridView;
	private GalleryAdapter adapter;
	/**
	 * Index of the first visible cell, read from saved state and updated on each tap; setupGrid
	 * applies it only when it is below the photo count.
	 */
	private int scrollPosition;
	/**
	 * A photo whose uri equals this is left out of the grid; null shows every photo.
	 */
	private Uri filterUri;
    protected List<GalleryPhotos.Photo> photos;
    private BitmapPool thumbnailPool;
	
	private static final String SCROLL_POSITION_KEY = "listScrollPosition";
	private static final int ITEM_COUNT_LIMIT = 24;

	/**
	 * Binds each photo to a square cell, taking its thumbnail from the loader's cache or loading
	 * it in the background into the cell's pooled bitmap.
	 */
	private static class GalleryAdapter extends ArrayAdapter<GalleryPhotos.Photo> {

		/**
		 * Stored as the cell's tag; thumbnail is the bitmap taken from the pool when the cell was
		 * first inflated and is reused for every later position, while position changes on each
		 * bind so late loads can be detected.
		 */
		private static class ViewHolder {
			public final GalleryImageView imageView;
			public final Bitmap thumbnail;
			private int position;

			public ViewHolder(GalleryImageView imageView, Bitmap thumbnail, int position) {
				this.imageView = imageView;
				this.thumbnail = thumbnail;
				this.position = position;
			}

			public int getPosition() {
				return position;
			}

			public void setPosition(int position) {
				this.position = position;
			}
		}

		private int rowLayoutRes;
		private int imageViewId;
		private BitmapLoader imageCache;
		private BitmapPool thumbnailPool;
		private Activity activity;
		private int thumbnailSize;
		private LayoutInflater inflater;

		public GalleryAdapter(Activity activity, int rowLayoutRes, int imageViewId, int thumbnailSize,
				List<GalleryPhotos.Photo> objects, BitmapLoader imageCache, BitmapPool thumbnailPool) {
			super(activity, rowLayoutRes, objects);

			this.activity = activity;
			this.rowLayoutRes = rowLayoutRes;
			this.imageViewId = imageViewId;
			this.thumbnailSize = thumbnailSize;
			this.imageCache = imageCache;
			this.thumbnailPool = thumbnailPool;

			this.inflater = LayoutInflater.from(activity);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final GalleryPhotos.Photo model = getItem(position);

			GalleryImageView imageView;
			final ViewHolder holderRef;
			if (convertView == null) {
				convertView = inflater.inflate(rowLayoutRes, null);
				imageView = (GalleryImageView) convertView.findViewById(imageViewId);
				// With no pool the holder's thumbnail is null, and null is what the loader
				// receives as the target bitmap.
				final ViewHolder holder = new ViewHolder(imageView, thumbnailPool != null ? (Bitmap) thumbnailPool
						.obtainPoolItem() : null, position);
				holderRef = holder;
				convertView.setTag(holder);
			} else {
				final ViewHolder holder = (ViewHolder) convertView.getTag();
				imageView = holder.imageView;
				holderRef = holder;
			}

			// Every cell is forced to a thumbnailSize square whatever the row layout declares.
			convertView.setLayoutParams(new GridView.LayoutParams(thumbnailSize, thumbnailSize));

			// This must be set before the load starts, because isStale compares against it.
			holderRef.setPosition(position);
			Bitmap bitmap = imageCache.getCached(model.uri);
			if (bitmap != null) {
				imageView.setThumbBitmap(bitmap);
			} else {
				// Clears the recycled cell so it does not keep showing the previous photo while
				// the new one loads.
				imageView.setThumbBitmap(null);

				// Example: a cell bound at position 3 is recycled for position 10 before its load
				// ends; the holder now says 10, which is not 3, so shouldLoad returns false or
				// onLoaded drops the bitmap.
				imageCache.loadUriKeyed(model.uri, holderRef.thumbnail, new BitmapLoader.BitmapLoadListener() {

					// the holder may have been recycled for another position in the meantime
					private boolean isStale() {
						return holderRef.getPosition() != position;
					}

					@Override
					public boolean shouldLoad(Object model) {
						return !isStale();
					}

					@Override
					public void onLoaded(final Object uriOrId, final Bitmap loaded) {
						// The view is updated on the UI thread, and staleness is checked again
						// there because the cell can be rebound after the post.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isStale()) {
									holderRef.imageView.setThumbBitmap(loaded);
								}
							}
						});
					}

					@Override
					public void onError(Object model, Exception e) {
					}
				});
			}

			return convertView;
		}
	}
	
	/**
	 * Replaces photos with a freshly loaded list and removes every entry equal to filterUri; the
	 * returned list must support iterator removal.
	 */
	private void loadPhotosExcludingFilter() {
		photos = GalleryPhotos.loadPhotos(getContext());

		Iterator<GalleryPhotos.Photo> iterator = photos.iterator();
		if (filterUri == null) {
			return;
		}

		while (iterator.hasNext()) {
			GalleryPhotos.Photo item = iterator.next();
			if (filterUri.equals(item.uri)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Returns the loader kept on the main activity, creating it on first use. With a pool and a
	 * preview bitmap it is a BitmapThumbnailCache; otherwise a BitmapLoader with a budget of
	 * max(5, memoryClass/8) MB, e.g. memoryClass 64 gives 8 MB and memoryClass 32 gives 5 MB.
	 */
	private synchronized BitmapLoader getImageCache() {
		BitmapLoader imageCache = getMainActivity().getGalleryImageLoader();
		if (imageCache == null) {
			Bitmap tempBitmap = MainActivity.getPreviewBitmapA();

			if (thumbnailPool != null && tempBitmap != null) {
				imageCache = new BitmapThumbnailCache(getActivity(), tempBitmap);
			} else {

				int maxMemory = 1024 * 1024
						* Math.max(5, ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8);
				imageCache = new BitmapLoader(getActivity(), maxMemory);

				final int thumbSize = Math.min(300, getThumbnailSize());
				// Per-cell byte budget, e.g. 8 MB = 8388608 / 25 ≈ 335544.
				final float expectedCellWidth = 1.0f * maxMemory / 25.0f;

				imageCache.setSampleSizeStrategy(new BitmapLoader.SampleSizeStrategy() {
					private double log2(double value) {
						return Math.log(value) / Math.log(2);
					}

					@Override
					public int getSampleSize(int targetWidth, int targetHeight) {
						return Math.max(
								Math.max(1, (int) Math.pow(2, Math.floor(log2(Math.sqrt((1.0 * targetWidth) / thumbSize * targetHeight
										/ thumbSize))))), // downsample towards the thumbnail size
								Math.max(
										1,
										(int) Math.pow(
												2,
												Math.ceil(log2(Math.sqrt((4 * targetWidth * targetHeight
														/ expectedCellWidth))))))); // keep the decoded size within the memory budget
					}
				});
			}

			getMainActivity().setGalleryImageLoader(imageCache);
		}

		return imageCache;
	}

	/**
	 * Portrait takes min(width/3, height/5.5) and landscape the reverse, e.g. 1080x1920 gives
	 * min(360, 349.09) = 349.
	 */
	private int getThumbnailSize() {
		int deviceWidth = getResources().getDisplayMetrics().widthPixels;
		int deviceHeight = getResources().getDisplayMetrics().heightPixels;

		if (deviceWidth < deviceHeight) {
			return (int) Math.min(deviceWidth / 3, deviceHeight / 5.5);
		} else {
			return (int) Math.min(deviceWidth / 5.5, deviceHeight / 3);
		}
	}

	/**
	 * Order matters: the old adapter is cleared and its pooled bitmaps recycled before the new
	 * adapter's cells take bitmaps from the pool.
	 */
	private synchronized void setupGrid() {
		loadPhotosExcludingFilter();

		if (photos.isEmpty()) {
			showNoPhotosMessage();
		}

		clearAdapter();

		adapter = new GalleryAdapter(getActivity(), getRowLayoutRes(), getImageViewId(), getThumbnailSize(), photos, getImageCache(),
                thumbnailPool);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Entries without a uri show a message instead of being opened.
				if (photos.get(position).uri != null) {
					callback.onPhotoClicked(GalleryFragment.this, photos, position);
				} else {
					Toast.makeText(getActivity(), R.string.gallery_missing_photo, Toast.LENGTH_SHORT).show();
				}
				// Remembers the first visible cell so the next rebuild returns there.
				scrollPosition = getFirstVisiblePosition();
			}
		});

		// restore the saved scroll position
		if (scrollPosition < photos.size()) {
			gridView.setSelection(scrollPosition);
		}
	}

	/**
	 * Returns 0 while no grid exists.
	 */
	private int getFirstVisiblePosition() {

		if (gridView != null) {
			return gridView.getFirstVisiblePosition();
		}
		return 0;
	}

	private void showNoPhotosMessage() {
		Toast.makeText(getActivity(), R.string.gallery_no_photos, Toast.LENGTH_LONG).show();
	}

	protected ViewGroup findAdLayout(View galleryLayout) {
		return (ViewGroup) galleryLayout.findViewById(R.id.adLayout);
	}

	protected GridView findGridView(View galleryLayout) {
		return (GridView) galleryLayout.findViewById(R.id.galleryView);
	}

	/**
	 * Detaches the adapter, then recycles all pool items; the old adapter's holders took their
	 * thumbnails from this pool.
	 */
	protected void clearAdapter() {
		if (gridView != null) {
			gridView.setAdapter(null);
		}

		if (thumbnailPool != null) {
			thumbnailPool.recycleAllItems();
		}
	}

	/**
	 * Hooks that subclasses can override; the row layout must contain a GalleryImageView with
	 * getImageViewId's id, since getView casts it.
	 */
	protected int getRowLayoutRes() {
		return R.layout.gallery_row_layout;
	}

	protected int getImageViewId() {
		return R.id.imageView1;
	}

	protected int getLayoutRes() {
		return R.layout.gallery_layout;
	}

	/**
	 * Takes effect on the next setupGrid, for example through refresh.
	 */
	public void setFilterUri(Uri filterUri) {
		this.filterUri = filterUri;
	}

	/**
	 * Does nothing before onCreateView has found the grid.
	 */
	public void refresh() {
		if (gridView != null) {
			setupGrid();
		}
	}

	@Override
	protected void markAdShown() {
		// The banner is loaded into the ad layout only when the root view exists; the superclass
		// is marked in either case.
		View root = getView();
		if (root != null) {
			loadBannerWithFallback(getTattooApp().getBannerAdId(),getTattooApp().getFallbackBannerAdId(), findAdLayout(root), true);
		}
		super.markAdShown();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callback = (GalleryCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnGalleryCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The scroll index and the pool must be set before setupGrid, which uses both.
		View galleryLayout = inflater.inflate(getLayoutRes(), container, false);

		gridView = findGridView(galleryLayout);

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
		}

		thumbnailPool = getMainActivity().getPhotoCache();

		setupGrid();

		return galleryLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the adapter and the pooled bitmaps along with the view.
		clearAdapter();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the first visible index only if the grid exists, so a restore falls back to 0.
		if (gridView != null) {
			outState.putInt(SCROLL_POSITION_KEY, getFirstVisiblePosition());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
