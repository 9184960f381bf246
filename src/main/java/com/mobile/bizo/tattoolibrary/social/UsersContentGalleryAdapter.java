/*
 * Serves one recycled thumbnail view per photo id. getView sizes a new view once, resets it to the
 * placeholder, and asks Picasso for the URL that UsersContentDownloadingService builds, tagged
 * with the caller's tag. Item ids are the photo ids themselves.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Thumbnails of users' photos by id, loaded from the server through Picasso (and its cache). The
 * list is the caller's own, read as it changes.
 */
public class UsersContentGalleryAdapter extends BaseAdapter {

	protected MainActivity activity;
	protected Point thumbnailSize;
	protected Bitmap placeholderBitmap;
	protected Picasso picasso;
	protected String tag;
	protected List<Integer> photoIds;

	/**
	 * Every Picasso request is tagged with tag, so the caller can cancel them together.
	 */
	public UsersContentGalleryAdapter(MainActivity activity, Point thumbnailSize, Bitmap placeholderBitmap, Picasso picasso, String tag, List<Integer> photoIds) {
		this.activity = activity;
		this.thumbnailSize = thumbnailSize;
		this.placeholderBitmap = placeholderBitmap;
		this.picasso = picasso;
		this.tag = tag;
		this.photoIds = photoIds;
	}

	@Override
	public int getCount() {
		return photoIds.size();
	}

	@Override
	public Object getItem(int position) {
		return photoIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The photo id doubles as the stable item id.
		return photoIds.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes any recycled view came from this adapter.
		UsersContentThumbImageView view = (UsersContentThumbImageView) convertView;
		if (view == null) {
			view = new UsersContentThumbImageView(activity);
			// Layout params are set only when a view is created; recycled views keep theirs.
			view.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize.x, thumbnailSize.y));
		}
		// The placeholder shows until the thumbnail arrives.
		view.setDefaultThumbBitmap(placeholderBitmap);
		// Clearing the image stops a recycled view from showing the previous photo while the new
		// one loads.
		view.setImageDrawable(null);
		String url = UsersContentDownloadingService.thumbnailUrl((TattooLibraryApp) activity.getApplication(), photoIds.get(position));
		// Picasso cancels any earlier request aimed at the same view, so fast scrolling does not
		// put a stale thumbnail into a reused view.
		picasso.load(url).tag(tag).into(view);
		return view;
	}

	/**
	 * Lets go of the placeholder, which its owner recycles.
	 */
	public void release() {
		// After this, views built later get a null placeholder.
		placeholderBitmap = null;
	}
}
