/*
 * Shows a ranked list of authors after a Google sign-in. onCreateView either shows a saved or
 * still-held list or starts sign-in. onActivityResult takes the account's email, display name and
 * photo URL and hands them to loadRanking, which fetches on a background thread and posts
 * showRanking or showError back to the UI thread. The authors list and the logged flag survive
 * recreation through onSaveInstanceState, and loginInProgress keeps a second sign-in intent from
 * launching while one is pending. Rows are drawn by a nested ArrayAdapter, and tapping a row
 * passes that author to the host activity.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.AdBaseFragment;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.BaseActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class UsersContentRankingFragment extends AdBaseFragment {
	/**
	 * Implemented by the host activity; onAttach casts the activity to this type and throws if it
	 * does not implement it.
	 */
	public static interface RankingActionCallback {
		public void onAuthorSelected(UsersContentRankingFragment fragment, UsersContentAuthor author);
	}
	
	/**
	 * Builds ranking rows from UsersContentAuthor items, recycling row views through a ViewHolder
	 * kept in each view's tag.
	 */
	protected static class UsersContentRankingAdapter extends ArrayAdapter<UsersContentAuthor> {
		protected static class ViewHolder {
			protected final TextFitTextView rankView;
			protected final ImageView photoView;
			protected final TextFitTextView nameView;
			protected final TextFitTextView likesView;
			
			protected ViewHolder(TextFitTextView rankView, ImageView photoView, TextFitTextView nameView, TextFitTextView likesView) {
				this.rankView = rankView;
				this.photoView = photoView;
				this.nameView = nameView;
				this.likesView = likesView;
			}
		}
		
		protected Picasso picasso;
		/**
		 * Pixel height forced on every row; showRanking sets it to one eighth of the screen
		 * height.
		 */
		protected int itemHeight;
		
		public UsersContentRankingAdapter(Context context, int itemHeight, Picasso picasso, List<UsersContentAuthor> items) {
			// getView is overridden and inflates the row layout itself, so the resource id given
			// to ArrayAdapter is 0.
			super(context, 0, items);
			this.picasso = picasso;
			this.itemHeight = itemHeight;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			UsersContentAuthor item = getItem(position);
			ViewHolder holder;
			// A recycled view already carries the holder attached when it was first inflated
			// below.
			if(view != null) {
				holder = (ViewHolder) view.getTag();
			} else {			
				view = LayoutInflater.from(getContext()).inflate(R.layout.users_content_ranking_item, parent, false);
				
				TextFitTextView rankView = (TextFitTextView) view.findViewById(R.id.usersContentRankingItem_rank);
				ImageView photoView = (ImageView) view.findViewById(R.id.usersContentRankingItem_photo);
				TextFitTextView nameView = (TextFitTextView) view.findViewById(R.id.usersContentRankingItem_name);
				TextFitTextView likesView = (TextFitTextView) view.findViewById(R.id.usersContentRankingItem_likes);
				
				holder = new ViewHolder(rankView, photoView, nameView, likesView);
				view.setTag(holder);
			}
			
			// The height is forced only when the row has layout params; without them the row keeps
			// its layout's own height.
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if(layoutParams != null) {
				layoutParams.height = itemHeight;
				view.setLayoutParams(layoutParams);
			}
			
			// Backgrounds alternate by position: 0, 2, 4 get bg0 and 1, 3, 5 get bg1.
			int backgroundResId = position % 2 == 0 ?
					R.drawable.users_content_ranking_item_bg0_selector : R.drawable.users_content_ranking_item_bg1_selector;
			view.setBackgroundResource(backgroundResId);
			
			// The signed-in user's own row gets a distinct color, applied to the name view only.
			int textColorResId = item.isMe() ?
					R.color.users_content_ranking_item_me_text_color : R.color.users_content_ranking_item_text_color; 
			int textColor = getContext().getResources().getColor(textColorResId);
			
			holder.rankView.setText(String.valueOf(item.getRank()));
			
			holder.nameView.setText(item.getDisplayName());
			holder.nameView.setTextColor(textColor);
			holder.nameView.setMaxLines(1);
			holder.nameView.setFitOnlyHeight(true);			
			
			holder.likesView.setText(String.valueOf(item.getAllLikesCount()));
			
			int defaultPhotoResId = R.drawable.users_content_ranking_default_photo;			
			// Loads are tagged with LOG_TAG so onDestroyView can cancel every pending row photo at
			// once; the default photo shows while loading and on failure.
			RequestCreator requestCreator = picasso.load(item.getPhotoUri());
			requestCreator.tag(LOG_TAG).error(defaultPhotoResId).placeholder(defaultPhotoResId)
						  .fit().centerCrop().into(holder.photoView);
			
			return view;
		}
	}
	
	public static final String LOG_TAG = "UsersContentRanking";
	protected static final String RANKING_DATA_KEY = "rankingData";
	protected static final String LOGGED_KEY = "logged";
	/**
	 * Argument flag; when true, onCreateView never starts sign-in by itself.
	 */
	public static final String DISABLE_AUTOSTART_LOGIN_KEY = "disableAutostartLogin";
	
	protected RankingActionCallback callback;
	
	protected ViewGroup labelsContainer;
	protected ProgressBar loadingView;
	protected ListView rankingList;
	protected UsersContentRankingAdapter adapter;
	
	protected Picasso picasso;
	
	/**
	 * Written by the loader thread and saved in onSaveInstanceState; null until a fetch finishes.
	 */
	protected ArrayList<UsersContentAuthor> authors;
	/**
	 * True after a successful sign-in; startLogin refuses to run again while it is set.
	 */
	protected boolean logged;
	protected boolean loginInProgress;
	
	/**
	 * Runs fetchAuthorRanks on a new thread, then switches back to the UI thread to show the list
	 * or the error toast.
	 */
	protected void loadRanking(final String accountId, final String name, final String photoUrl) {
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					Activity activity = getActivity();
					// If the fragment has detached, activity is null and the exception lands in
					// the catch below, where the null check skips the toast.
					authors = UsersContentDownloadingService.fetchAuthorRanks((TattooLibraryApp) activity.getApplication(), accountId, name, photoUrl);
					// A fragment being removed gets no UI update, though authors still keeps the
					// fetched list.
					if(isRemoving()) {
						return;
					}
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRanking(authors);
						}
					});
				} catch (Throwable e) {
					Log.e(LOG_TAG, "Exception", e);
					Activity activity = getActivity();
					if(activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showError();
							}
						});
					}
				}
			}
		});
		thread.start();
	}
	
	protected void showRanking(ArrayList<UsersContentAuthor> authors) {
		Activity activity = getActivity();
		if(activity == null || isRemoving()) {
			return;
		}
		
		// Example: a 1920 px tall screen gives 240 px rows. A new adapter is built on every call.
		int height = getResources().getDisplayMetrics().heightPixels;
		int itemHeight = height / 8;
		
		adapter = new UsersContentRankingAdapter(activity, itemHeight, picasso, authors);
		if(rankingList != null) {
			rankingList.setAdapter(adapter);
			
			if(labelsContainer != null) {
				labelsContainer.setVisibility(View.VISIBLE);
			}
		}			
		
		// The spinner is hidden even when the list view is gone.
		if(loadingView != null) {
			loadingView.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void showError() {
		Context context = getContext();
		Toast.makeText(context, R.string.users_content_ranking_error, Toast.LENGTH_SHORT).show();		
		if(loadingView != null) {
			loadingView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Does nothing while a sign-in is pending or already succeeded, so repeated onCreateView calls
	 * do not stack sign-in screens.
	 */
	protected void startLogin() {
		if(loginInProgress || logged) {
			return;
		}
		
		// If reading the local author fails, the sign-in intent is built without it.
		String localAuthor = null;
		try {
			localAuthor = getTattooApp().getUsersContentDb().getLocalAuthor();
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Failed to obtain local author", e);
		}		
		
		Intent signInIntent = getMainActivity().getSignInIntent(localAuthor);
		// The result returns to onActivityResult under REQUEST_SIGN_IN.
		startActivityForResult(signInIntent, BaseActivity.REQUEST_SIGN_IN);
		
		loginInProgress = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case BaseActivity.REQUEST_SIGN_IN:
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			boolean ok = false;
			if(result != null && result.isSuccess()) {
				GoogleSignInAccount account = result.getSignInAccount();
				String displayName = account.getDisplayName();
				String email = account.getEmail();
				Uri photoUrlUri = account.getPhotoUrl();
				// A missing photo URL is passed on as the text "null", not as a null reference.
				String photoUrl = photoUrlUri != null ? photoUrlUri.toString() : "null";
				
				// The email is what loadRanking sends as the account id.
				loadRanking(email, displayName, photoUrl);
				
				// Storing the email as the local author means the next startLogin passes it to
				// getSignInIntent.
				try {
					TattooLibraryApp tattooApp = getTattooApp();
					tattooApp.getUsersContentDb().setLocalAuthor(email);
				} catch (Throwable e) { 
					Log.e(LOG_TAG, "setLocalAuthor has failed", e);
				}
				
				logged = true;
				ok = true;
			}
			
			if(!ok) {
				// A null result or any failure other than the user cancelling shows the error
				// toast; a cancel stays silent.
				if(result == null || !result.getStatus().isCanceled()) {
					showError();
					logged = false;				
				}
			}
			// Cleared on every sign-in result so a later startLogin can launch again.
			loginInProgress = false;
			break;
		}
		// super runs for every request code, the sign-in one included.
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			callback = (RankingActionCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement UsersContentRankingFragment.RankingActionCallback");
		}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.users_content_ranking, container, false);
		
		// The Picasso instance belongs to the main activity; this fragment only cancels its own
		// tagged loads.
		picasso = getMainActivity().getPicasso();
		
		labelsContainer = (ViewGroup) view.findViewById(R.id.usersContentRanking_labelsContainer);
		
		// Every TextFitTextView child of the labels container is registered with one shared
		// TextFitHelper.
		TextFitHelper textFitHelper = new TextFitHelper();
		for(int i = 0; i < labelsContainer.getChildCount(); i++) {
			View child = labelsContainer.getChildAt(i);
			if(child instanceof TextFitTextView) {
				textFitHelper.addView((TextFitTextView) child);
			}
		}
		// Labels stay hidden until showRanking has a list for them.
		labelsContainer.setVisibility(View.INVISIBLE);
		
		loadingView = (ProgressBar) view.findViewById(R.id.usersContentRanking_loading);
		
		rankingList = (ListView) view.findViewById(R.id.usersContentRanking_ranking);
		rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				UsersContentAuthor author = (UsersContentAuthor) adapterView.getItemAtPosition(position);
				callback.onAuthorSelected(UsersContentRankingFragment.this, author);
			}
		});
		
		// Restores only when this instance has no live state. The saved list is used only if the
		// saved logged flag is true. Without a saved list the ranking was still loading, so the
		// sign-in below starts again to load it.
		if(savedInstanceState != null && !logged && !loginInProgress) {
			logged = savedInstanceState.getBoolean(LOGGED_KEY, false);
			Object savedData = savedInstanceState.getSerializable(RANKING_DATA_KEY);
			if(savedData instanceof ArrayList && logged) {
				authors = (ArrayList<UsersContentAuthor>) savedData;
			} else {
				logged = false;
			}
		}
		
		// If logged is true but authors is still null, a fetch is running; startLogin then returns
		// at once and the loader thread shows the list later.
		if(logged && authors != null) {
			showRanking(authors);
		} else if (getArguments() == null || !getArguments().getBoolean(DISABLE_AUTOSTART_LOGIN_KEY, false)) {
			// if logged == false then show activity to sign in
			startLogin();
		}
		
		return view;
	}

	@Override
	public void onDestroyView() {
		// Pending row photos are cancelled and the reference dropped; onCreateView takes it again
		// from the main activity.
		super.onDestroyView();

		if(picasso != null) {
			picasso.cancelTag(LOG_TAG);
			picasso = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// authors is null when loading had not finished; onCreateView then reads logged as false
		// and signs in again.
		outState.putSerializable(RANKING_DATA_KEY, authors);
		outState.putBoolean(LOGGED_KEY, logged);
	}
}
