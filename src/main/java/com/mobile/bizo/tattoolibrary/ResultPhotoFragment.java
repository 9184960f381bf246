/*
 * Fragment that shows one photo from a list of URIs passed in its arguments, with swipe
 * navigation, delete and share buttons, and an optional publish button. Delete, share and load
 * failures go to the hosting activity through OnResultPhotoActionSelectedCallback, which onAttach
 * enforces. showPhoto wraps the index, writes it back into the arguments, and submits a load task
 * to a TaskManager; handleResult then puts the bitmap into the EffectView. When MainActivity
 * offers a shared bitmap, loads reuse it, and lastBitmap tracks whether the view currently shows
 * that shared bitmap. onCreateView needs a fixed order: text views, then buttons, loader, first
 * photo and finally the publish button.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.social.SocialPoster;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.Arrays;

public class ResultPhotoFragment extends AdBaseFragment {
  
  /**
   * Parcelable array of Uri values, read and copied on every getPhotoUris call.
   */
  public static final String PHOTOS_URIS_KEY = "photosUris";
  /**
   * Current position in the photo list; showPhoto overwrites it after wrapping.
   */
  public static final String PHOTO_INDEX_KEY = "photoIndex";
  /**
   * When true, the button and its label become INVISIBLE, so they still take up layout space.
   */
  public static final String HIDE_DELETE_KEY = "hideDelete";
  public static final String HIDE_SHARE_KEY = "hideShare";
  
  protected EffectView effectView;
  protected ViewGroup middleLayout;
  
  /**
   * Set by showPhoto and read at click time, so the callbacks always get the photo being shown.
   */
  protected Uri currentUri;
  protected View deleteButton;
  protected TextFitTextView deleteText;
  protected TextFitTextView shareText;
  protected TextFitTextView middleText;
  protected View middleButton;
  protected OnResultPhotoActionSelectedCallback listener;
  protected TextFitHelper textFitHelper;
  protected TaskManager imageLoader;
  /**
   * Non-null only while the view shows MainActivity's shared "other" bitmap. It decides the second
   * setBaseBitmap argument and whether showPhoto detaches the view first.
   */
  protected Bitmap lastBitmap;
  
  // Swiping left or right switches to the next or previous photo
  private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    
    /**
     * Pixels along x between the down and up events.
     */
    private int minSwipeDistance;
    /**
     * Compared with velocityX, which is in pixels per second.
     */
    private int minSwipeVelocity;
    
    public SwipeGestureListener(int minSwipeDistance, int minSwipeVelocity) {
      this.minSwipeDistance = minSwipeDistance;
      this.minSwipeVelocity = minSwipeVelocity;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Finger moving left (start x larger than end x) goes forward. With a 1080 px wide screen,
      // the thresholds are 270 px and 675 px/s, so a 300 px left fling at 800 px/s shows the next
      // photo.
      if(e1.getX() - e2.getX() > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
        showNextPhoto();
        return true;
      }
      if(e2.getX() - e1.getX() > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
        showPreviousPhoto();
        return true;
      }
      // Vertical, short or slow flings are left unconsumed.
      return false;
    }
  }
  
  /**
   * The host activity must implement this; onAttach throws ClassCastException otherwise.
   */
  public interface OnResultPhotoActionSelectedCallback {
    void onDeleteRequested(ResultPhotoFragment fragment, Uri uri);
    void onShareRequested(ResultPhotoFragment fragment, Uri uri);
    void onImageLoadFailed(ResultPhotoFragment fragment, Uri uri);
  }
  
  /**
   * These finders and getLayoutResId are hooks that let a subclass use a different layout with
   * other view ids.
   */
  protected View findDeleteView(View parent) { return parent.findViewById(R.id.photo_delete); }
  protected View findShareView(View parent) { return parent.findViewById(R.id.photo_share); }
  protected EffectView findEffectView(View parent) { return (EffectView)parent.findViewById(R.id.photo_image); }
  protected ViewGroup findLinearLayout(View parent) { return (ViewGroup) parent.findViewById(R.id.linearLayout1); }
  
  protected int getLayoutResId() { return R.layout.photo_activity; }
  
  protected Uri[] getPhotoUris() {
    // A missing array causes a NullPointerException. An element that is not a Uri makes
    // Arrays.copyOf throw ArrayStoreException.
    Parcelable[] uris = getArguments().getParcelableArray(PHOTOS_URIS_KEY);
    return Arrays.copyOf(uris, uris.length, Uri[].class);
  }
  
  /**
   * Must run before initDeleteButton and initShareButton, which hide the text views assigned here.
   */
  protected void initTextViews(View parent) {
    deleteText = (TextFitTextView) parent.findViewById(R.id.photo_delete_text);
    shareText = (TextFitTextView) parent.findViewById(R.id.photo_share_text);
    middleText = (TextFitTextView) parent.findViewById(R.id.photo_middle_text);
    
    setTextStyles(deleteText, shareText);
    
    textFitHelper = new TextFitHelper();
    textFitHelper.addViews(deleteText, shareText);
    // The middle label is optional in the layout; the other two are assumed present.
    if(middleText != null) {
      textFitHelper.addView(middleText);
    }
    
    // On first view creation middleLayout is still null, so this changes nothing until
    // initPublishButton has run.
    updatePublishText();
  }
  
  protected void initDeleteButton(View parent) {
    deleteButton = findDeleteView(parent);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        listener.onDeleteRequested(ResultPhotoFragment.this, currentUri);
      }
    });
    // An absent key reads as false, so the button shows by default.
    boolean hide = getArguments().getBoolean(HIDE_DELETE_KEY);
    if(hide) {
      deleteButton.setVisibility(View.INVISIBLE);
      deleteText.setVisibility(View.INVISIBLE);
    }
  }
  
  protected void initPublishButton(View parent) {
    middleLayout = (ViewGroup) parent.findViewById(R.id.photo_middle_layout);
    middleButton = parent.findViewById(R.id.photo_middle);
    
    // Both app flags are required; otherwise the middle layout keeps whatever visibility the
    // layout file gives it.
    if(getTattooApp().isPublishEnabled() && getTattooApp().isPublishToGalleryEnabled()) {
      middleLayout.setVisibility(View.VISIBLE);
      
      middleButton.setBackgroundResource(R.drawable.users_content_publish_selector);
      middleButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // An already published or uploading photo only gets an info toast, so it is never
          // published twice from here.
          if(isPublished()) {
            Toast.makeText(getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
          }
          else {
            MainActivity mainActivity = getMainActivity();
            // Does nothing when no MainActivity is available.
            if(mainActivity != null) {
              mainActivity.getUsersContentHelperInstance().publishPhoto(currentUri, true, new SocialPoster.PublishListener() {
                
                @Override
                public void onPhotoPublished(SocialPoster poster) {
                  // Switches the label to the published text once the post succeeds.
                  updatePublishText();
                  Toast.makeText(getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
                }
                
                @Override
                public void onPublishResult(SocialPoster poster, boolean success) {
                  // Only a failed publish shows an error.
                  if(!success) {
                    Toast.makeText(getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
                  }
                }
              });
            }
          }
        }
      });
      
      // Sets the label now that middleLayout has been found.
      updatePublishText();
    }
  }
  
  protected void initShareButton(View parent) {
    shareButton = findShareView(parent);
    shareButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
          listener.onShareRequested(ResultPhotoFragment.this, currentUri);
      }
    });
    // Same rule as the delete button: absent key means shown.
    boolean hide = getArguments().getBoolean(HIDE_SHARE_KEY);
    if(hide) {
      shareButton.setVisibility(View.INVISIBLE);
      shareText.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Assigned by initShareButton.
   */
  protected View shareButton;
  
  protected boolean isPublished() {
    // Counts as published when an upload record exists or the content is stored under the local
    // author.
    return isUploading(getTattooApp(), currentUri);
  }
  
  protected void showCurrentPhoto() {
    showPhoto(getArguments().getInt(PHOTO_INDEX_KEY));
  }
  
  protected void showNextPhoto() {
    showPhoto(getArguments().getInt(PHOTO_INDEX_KEY) + 1);
  }
  protected void showPreviousPhoto() {
    showPhoto(getArguments().getInt(PHOTO_INDEX_KEY) - 1);
  }
  
  /**
   * The index wraps in both directions: with 3 photos, -1 becomes (-1 % 3 + 3) % 3 = 2, and 3
   * becomes 0. An empty URI array makes the modulo throw ArithmeticException.
   */
  protected LoadImageTask showPhoto(int index) {
    Uri[] uris = getPhotoUris();
    // Wrap the index around in both directions
    index = (index % uris.length + uris.length) % uris.length;
    currentUri = uris[index];
    // Writing the index back lets next, previous and a recreated view start from this photo.
    getArguments().putInt(PHOTO_INDEX_KEY, index);
    
    // The view is detached from the shared bitmap first, because that same bitmap is handed to the
    // new load task below.
    if(lastBitmap != null) {
      effectView.setBaseBitmap(null, false, false);
    }
    
    LoadImageTask load;
    lastBitmap = getMainActivity().getOtherBitmap();
    if(lastBitmap != null) {
      ReusableLoadImageTask loadTask = new ReusableLoadImageTask(
        currentUri, getActivity(), lastBitmap, MainActivity.getBackgroundBitmap());
      load = loadTask;
      loadTask.setTransformEnabled(false);
    }
    else {
      load = new LoadImageTask(currentUri, getActivity(), false);
    }
    // The outcome reaches handleResult through the loader callback from createImageLoader.
    imageLoader.submitTask(load, null);
    return load;
  }
  
  protected TaskManager createImageLoader() {
    return new TaskManager(getActivity(), new LoadCallback() {
      @Override
      public void onLoaded(Loadable caller, CachedEntry result, Object data) {
        handleResult(caller, result, data);
      }
      @Override
      public void onProgress(String message, Integer progress) {}
    });
  }
  
  protected void handleResult(Loadable caller, CachedEntry result, Object data) {
    if(result.isSuccessful()) {
      Bitmap bitmap = ((LoadImageTask.LoadResult) result.getData()).bitmap;
      effectView.setBaseBitmap(bitmap, lastBitmap == null, true);
      // lastBitmap stays set only when the loaded bitmap is the same object as MainActivity's
      // shared bitmap. When the fragment is detached, the comparison is against null, so it is
      // cleared.
      lastBitmap = bitmap == (getActivity() != null ? getMainActivity().getOtherBitmap() : null) ? bitmap : null;
    }
    else {
      // The host decides how to react, using the URI current at callback time.
      listener.onImageLoadFailed(this, currentUri);
    }
  }
  
  protected void updatePublishText() {
    // Skipped before initPublishButton has run, or when the layout has no middle label.
    if(middleLayout != null && middleText != null) {
      middleText.setText(isPublished() ? R.string.photo_published : R.string.photo_publish);
      setTextStyle(middleText);
    }
  }
  
  @Override
  protected void markAdShown() {
    View view = getView();
    if(view != null) {
      // The banner goes into the layout's linearLayout1, and only while the fragment has a view.
      loadBannerWithFallback(getTattooApp().getAdmobInterstitialId(), getTattooApp().getAdmobBannerId(), findLinearLayout(view),false);
    }
    super.markAdShown();
  }
  
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Stored so the button handlers and handleResult can report back to the activity.
      listener = (OnResultPhotoActionSelectedCallback) activity;
    }
    catch(ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnResultPhotoActionSelectedCallback");
    }
  }
  
  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    setHasOptionsMenu(true);
  }
  
  /**
   * Static so other code can ask without a fragment. The local author token is hashed with
   * SHA-256, and an empty string is used when there is none. Any Throwable from the database or
   * hashing is logged and yields false.
   */
  public static boolean isUploading(TattooLibraryApp app, Uri uri) {
    boolean uploading = false;
    
    try {
      String token = app.getUsersContentDb().getLocalAuthor();
      String tokenHash = token != null ? HashHelper.calculateSHA256(token) : "";
      String uriStr = SocialPoster.getUriKey(uri);
      uploading = app.getUsersContentDb().uploadExists(uriStr);
      // The |= runs both lookups every time and is true if either finds the URI key.
      uploading |= app.getUsersContentDb().existsByNameAndAuthor(uriStr, tokenHash);
      return uploading;
    }
    catch(Throwable e) {
      Log.e("TattooResultPhoto", "isUploading has failed", e);
    }
    
    return false;
  }
  
  public Bitmap getCurrentBitmap() {
    // Null before onCreateView has found the effect view.
    return effectView != null ? effectView.getBaseBitmap() : null;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View v = inflater.inflate(getLayoutResId(), container, false);
    
    effectView = findEffectView(v);
    initTextViews(v);
    initDeleteButton(v);
    initShareButton(v);
    
    int width = getResources().getDisplayMetrics().widthPixels;
    // Distance threshold is a quarter of the screen width, and velocity is 2.5 times that, per
    // second.
    final GestureDetector detector = new GestureDetector(getContext(), new SwipeGestureListener(width / 4, (int) (width / 4 * 2.5f)));
    effectView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
      }
    });
    
    // Must exist before showCurrentPhoto, which submits its load task to this loader.
    imageLoader = createImageLoader();
    showCurrentPhoto();
    
    // Runs after showCurrentPhoto so isPublished sees the currentUri of the shown photo.
    initPublishButton(v);

    return v;
  }
  
  @Override
  public void onDestroyView() {
    if(effectView != null) {
      // Detaches the bitmap from the view. The second argument is true only when the view is not
      // showing the shared bitmap.
      effectView.setBaseBitmap(null, lastBitmap == null, false);
    }
    if(imageLoader != null) {
      // Hides the loader's dialog so it does not outlive the view.
      imageLoader.hideDialog();
    }
    super.onDestroyView();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Publish state can change while the fragment is paused, so the label is refreshed on every
    // resume.
    updatePublishText();
  }
  
  @Override
  public void onStart()  {
    super.onStart();
  }
  
  @Override
  public void onStop() {
    super.onStop();
  }
}
