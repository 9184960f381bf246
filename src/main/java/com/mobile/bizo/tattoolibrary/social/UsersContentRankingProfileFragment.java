/*
 * Shows one author's profile, meaning photo, name, photo count and total likes, above a grid of
 * that author's photos. The author comes in as a serializable argument under AUTHOR_KEY.
 * onCreateView loads the author's photo ids from the local users-content database ordered by
 * likes, builds a gallery adapter sized from the screen width and restores the grid's first
 * visible position. Tapping a thumbnail hands the whole id list and the tapped index to the host
 * activity. The report option flags the author through UsageManager once an issue is picked.
 * onDestroyView frees the default thumb bitmap, the adapter, pending Picasso loads and any open
 * report dialog.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobile.bizo.tattoolibrary.AdBaseFragment;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.UsageManager;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UsersContentRankingProfileFragment extends AdBaseFragment {
	public static interface ProfileActionCallback {
		public void onPhotoSelected(UsersContentRankingProfileFragment fragment, List<Integer> photoIds, int photoIndex);
	}
	
	public static final String LOG_TAG = "UsersContentRankingProfile";
	
	public static final String AUTHOR_KEY = "author";
	
	protected static final int SPAN_COUNT = 2;
	
	protected static final String SCROLL_POSITION_KEY = "listScrollPosition";
	
	protected ProfileActionCallback callback;
	
	/**
	 * First visible grid position from saved state; 0 when there is none.
	 */
	protected int scrollPosition;
	
	protected UsersContentAuthor author;
	/**
	 * The same list goes to onPhotoSelected, so the tapped position indexes into it.
	 */
	protected List<Integer> photoIds;
	
	protected Bitmap defaultThumb;
	protected ImageView photoView;
	protected TextFitTextView nameView;
	protected TextFitTextView photosCountView;
	protected TextFitTextView likesCountView;
	protected GridView galleryView;
	protected UsersContentGalleryAdapter adapter;
	protected TextFitTextView reportView;

	protected Picasso picasso;
	protected AlertDialog reportDialog;
	
	/**
	 * Width is 45% of the screen width and height is 85% of that: 1080 px gives 486 by 413.
	 */
	protected Point computeThumbSize() {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		int maxWidth = (int) (metrics.widthPixels * 0.45f);
		int maxHeight = (int) (maxWidth * 0.85f);
		return new Point(maxWidth, maxHeight);
	}
	
	protected void loadPhotos(UsersContentAuthor author) {
		try {
			// On failure an empty list is used, so the grid and the count still build and show 0
			// photos.
			photoIds = getTattooApp().getUsersContentDb().getPhotoIdsOrderedByLikes(false, false, null, author.getAuthorHash(), null, null, null);
		} catch (Throwable e) {
			Log.e("UsersContentRankingProfileFragment", "Error while getting photos", e);
			photoIds = new ArrayList<Integer>();
		}
		
		Point thumbSize = computeThumbSize();		
		adapter = new UsersContentGalleryAdapter(getMainActivity(), thumbSize, defaultThumb, picasso, LOG_TAG, photoIds);			
		galleryView.setAdapter(adapter);
	}
	
	protected void setupReportButton(View view) {
		View holder = view.findViewById(R.id.usersContentRankingProfile_report);		
		ImageView iconView = (ImageView) holder.findViewById(R.id.usersContentViewer_optionIcon);
		iconView.setImageResource(R.drawable.users_content_viewer_report_selector);
		
		reportView = (TextFitTextView) holder.findViewById(R.id.usersContentViewer_optionText);
		reportView.setMaxLines(1);
		reportView.setText(R.string.users_content_viewer_report);
		
		holder.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// An author already reported only gets a toast; no dialog opens.
				if(isAuthorReported()) {
					Toast.makeText(getActivity(), R.string.users_content_viewer_report_author, Toast.LENGTH_LONG).show();					
				} else {
					UsersContentViewerFragment.ReportCallback callback = new UsersContentViewerFragment.ReportCallback() {						
						@Override
						public void onIssueSelected(UsersContentPhoto.ReportIssue issue) {
							// The flag is stored locally under the author hash, and the label is
							// refreshed at once.
							UsageManager.setAuthorReported(getActivity(), author.getAuthorHash(), true);
							updateReportLabel();							
							Toast.makeText(getActivity(), R.string.users_content_viewer_report_confirmation, Toast.LENGTH_LONG).show();
						}
					};
					
					// Kept so onDestroyView can dismiss it with the view.
					reportDialog = UsersContentViewerFragment.showReportDialog(getActivity(), callback);
				}
			}
		});
		
		updateReportLabel();
	}
		
	protected boolean isAuthorReported() {
		return UsageManager.isAuthorReported(getActivity(), author.getAuthorHash());
	}
	
	/**
	 * Returns 0 before the grid exists.
	 */
	protected int getScrollPosition() {
		return galleryView != null ? galleryView.getFirstVisiblePosition() : 0;
	}
		
	protected void updateReportLabel() {
		if(reportView != null) {
			int reportedTextId = isAuthorReported() ? 
				R.string.users_content_viewer_reported : R.string.users_content_viewer_report;
			reportView.setText(reportedTextId);
			setTextStyle(reportView);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			callback = (ProfileActionCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement UsersContentRankingProfileFragment.ProfileActionCallback");
		}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.users_content_ranking_profile, container, false);
		
		if(savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
		}		
				
		// The arguments must hold the author; every later step dereferences it.
		author = (UsersContentAuthor) getArguments().getSerializable(AUTHOR_KEY);
		
		photoView = (ImageView) view.findViewById(R.id.usersContentRankingProfile_photo);
		nameView = (TextFitTextView) view.findViewById(R.id.usersContentRankingProfile_name);
		photosCountView = (TextFitTextView) view.findViewById(R.id.usersContentRankingProfile_photos);
		likesCountView = (TextFitTextView) view.findViewById(R.id.usersContentRankingProfile_likes);
		
		galleryView = (GridView) view.findViewById(R.id.usersContentRankingProfile_gallery);
		// Spacing is 1% of the display height: 1920 px gives 19 px.
		galleryView.setVerticalSpacing((int) (getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.01f));
		galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				callback.onPhotoSelected(UsersContentRankingProfileFragment.this, photoIds, position);		
			}
		});
		
		Resources resources = getResources();
		// Decoded once per view and recycled in onDestroyView.
		defaultThumb = BitmapFactory.decodeResource(resources, R.drawable.users_content_default_thumb);
		
		picasso = getMainActivity().getPicasso();
		
		// Must run after picasso and defaultThumb are set, because both go to the new adapter.
		loadPhotos(author);
		// A saved position past the end of a now shorter list is skipped.
		if(scrollPosition < adapter.getCount()) {
			galleryView.setSelection(scrollPosition);
		}
		
		int defaultPhotoId = R.drawable.users_content_ranking_default_photo;
		picasso.load(author.getPhotoUri()).placeholder(defaultPhotoId).error(defaultPhotoId).into(photoView);
		
		nameView.setText(author.getDisplayName());
		nameView.setMaxLines(2);
		nameView.setFitOnlyHeight(true);		
		
		// The count is the number of ids loaded for this author.
		photosCountView.setText(getString(R.string.users_content_ranking_profile_photos) + ": " + photoIds.size());
		
		likesCountView.setText(getString(R.string.users_content_ranking_profile_likes) + ": " + author.getAllLikesCount());
		
		setupReportButton(view);
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(defaultThumb != null) {
			defaultThumb.recycle();
			defaultThumb = null;
		}
		
		if(adapter != null) {
			adapter.release();
		}
		
		if(galleryView != null) {
			galleryView.setAdapter(null);
		}
		
		if(picasso != null) {
			picasso.cancelTag(LOG_TAG);
			picasso = null;
		}
		
		// reportDialog is null unless the dialog was opened; the empty catch absorbs that and any
		// dismiss failure.
		try {
			reportDialog.dismiss();
		}
		catch (Throwable e) {}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved once the grid is gone, so the position restarts at 0.
		if(galleryView != null) {
			outState.putInt(SCROLL_POSITION_KEY, getScrollPosition());
		}
	}
}
