/*
 * Shows a full-screen upgrade dialog with a looping promo video, up to four info rows, buy or
 * manage, restore and cancel actions, and a terms panel that opens over the content. onAttach
 * takes the host activity as the callback, and onCreate restores the saved info texts, cancel
 * flag, price and details state. onCreateView returns a stub root at once, and the callback of the
 * asynchronous inflation binds the real layout, wires its clicks and runs the update methods.
 * Those methods read the pro state on each call and run again from updateBannerVisibility. User
 * actions reach ProDialogCallback, and every dismissal path ends in notifyDismissed.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import tech.okcredit.layout_inflator.OkLayoutInflater;

public class ProDialogFragment extends AdCompatFragment {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; both sides must use
     * the same constants.
     */
    protected static final String INFOS_KEY = "proDialogInfos";
    protected static final String DETAILS_SHOWING_KEY = "proDialogDetailsShowing";
    protected static final String CANCEL_SHOWING_KEY = "proDialogSCancelhowing";
    protected static final String PRICE_KEY = "subscriptionPrice";
    protected ProDialogCallback callback;
    protected Dialog dialog;
    /**
     * Only set and read through setPending and isPending; nothing in this class acts on it.
     */
    protected boolean pending;
    /**
     * Texts for the info rows, of which bindInfoRows uses at most the first four; it must be
     * non-null by the time the layout binds, because its length is read directly.
     */
    protected String[] infos;
    /**
     * Restored details state; the inflation callback reads it once to reopen the terms panel, then
     * clears it.
     */
    protected boolean detailsShowing;
    protected boolean cancelShowing;
    protected String price;
    protected ViewGroup mainLayout;
    protected ViewStub tosStub;
    /**
     * Stays null until showDetails first inflates tosStub, so every reader checks for null.
     */
    protected ViewGroup tosLayout;
    protected VideoView videoView;
    protected TextView restoreButton;
    protected TextFitTextView buyButton;
    protected View buySeparator;
    protected TextFitButton cancelButton;
    protected TextFitTextView detailsText;
    /**
     * Passed as the delay to Util.setOnMultiClickProtectedListener for both buy-button listeners.
     */
    protected static final int MULTI_CLICK_DELAY = 1500;

    /**
     * No-argument constructor for framework re-creation; on that path infos, cancelShowing and
     * price come only from the saved Bundle in onCreate.
     */
    public ProDialogFragment() {
    }

    public ProDialogFragment(String[] infos, boolean cancelShowing, String price) {
        this.infos = infos;
        this.cancelShowing = cancelShowing;
        this.price = price;
    }

    /**
     * Builds an android.resource URI to the raw resource menu_pro_video inside the running app's
     * own package.
     */
    protected String getVideoPath() {
        return "android.resource://" + getContext().getApplicationInfo().packageName + "/raw/menu_pro_video";
    }

    /**
     * Row i is shown only when infos has more than i entries; otherwise its container and
     * separator become GONE. For example, with two entries rows 0 and 1 get text and rows 2 and 3
     * are hidden. Every shown row is registered with one shared TextFitHelper.
     */
    protected void bindInfoRows(View view) {
        TextFitHelper textFitHelper = new TextFitHelper();
        if (infos.length < 4) {
            ViewGroup infoLayout = ((ViewGroup) view.findViewById(R.id.menu_pro_info3_container));
            View separator = view.findViewById(R.id.menu_pro_info3_separator);

            infoLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            TextFitTextView info = (TextFitTextView) view.findViewById(R.id.menu_pro_info3);
            info.setText(infos[3]);
            textFitHelper.addView(info);
        }
        if (infos.length < 3) {
            ViewGroup infoLayout = ((ViewGroup) view.findViewById(R.id.menu_pro_info2_container));
            View separator = view.findViewById(R.id.menu_pro_info2_separator);

            infoLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            TextFitTextView info = (TextFitTextView) view.findViewById(R.id.menu_pro_info2);
            info.setText(infos[2]);
            textFitHelper.addView(info);
        }
        if (infos.length < 2) {
            ViewGroup infoLayout = ((ViewGroup) view.findViewById(R.id.menu_pro_info1_container));
            View separator = view.findViewById(R.id.menu_pro_info1_separator);

            infoLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            TextFitTextView info = (TextFitTextView) view.findViewById(R.id.menu_pro_info1);
            info.setText(infos[1]);
            textFitHelper.addView(info);
        }
        if (infos.length < 1) {
            ViewGroup infoLayout = ((ViewGroup) view.findViewById(R.id.menu_pro_info0_container));
            View separator = view.findViewById(R.id.menu_pro_info0_separator);

            infoLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            TextFitTextView info = (TextFitTextView) view.findViewById(R.id.menu_pro_info0);
            info.setText(infos[0]);
            textFitHelper.addView(info);
        }
    }

    /**
     * A ViewStub can be inflated only once, which is why showDetails calls this only while
     * tosLayout is null. Text size is 2.5% of screen height, times 1.6 in landscape: a 1920 px
     * portrait screen gives 48 px, and a 1080 px landscape height gives 43.2 px.
     */
    protected void inflateTos() {
        tosLayout = (ViewGroup) tosStub.inflate();

        tosLayout.findViewById(R.id.menu_pro_tos_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetails();
            }
        });
        TextView tos = (TextView) tosLayout.findViewById(R.id.menu_pro_tos_text);
        float tosTextScale = isPortrait() ? 1f : 1.6f;
        tos.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDisplayMetrics().heightPixels * 0.025f * tosTextScale);
        tos.setText(getTosText());
    }

    /**
     * Returning true from the error listener marks the error as handled, so VideoView does nothing
     * further on its own. The completion listener seeks to 0 and restarts, which loops the video.
     * Any exception while starting is logged and reported as false.
     */
    protected boolean playVideo() {
        try {
            videoView.setVideoPath(getVideoPath());

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return true;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoView.seekTo(0);
                    videoView.start();
                }
            });

            videoView.start();
            return true;
        } catch (Exception e) {
            Log.e("ProDialog", "Playing video has failed", e);
            return false;
        }
    }

    public boolean isCancelShowing() {
        return cancelShowing;
    }

    /**
     * Returns false until the terms panel has been inflated, and false again after hideDetails
     * makes it INVISIBLE.
     */
    public boolean isTosShowing() {
        return tosLayout != null && tosLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isPending() {
        return pending;
    }

    protected boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Requires onCreateDialog to have run, since dialog is dereferenced without a check.
     */
    protected boolean isDialogShowing() {
        return dialog.isShowing() && !this.isRemoving();
    }

    /**
     * The back key first closes an open terms panel; only with the panel closed does it dismiss
     * and notify the callback.
     */
    protected void handleBack() {
        if (isTosShowing()) {
            hideDetails();
        } else {
            this.dismissAllowingStateLoss();
            notifyDismissed();
        }
    }

    protected void notifyDismissed() {
        if (callback != null) {
            callback.onDismissed(this);
        }
    }

    /**
     * Hook for subclasses, called after every view is bound and the update methods have run, but
     * before the details state is applied and onViewCreated is called.
     */
    public void onLayoutReady(View dialogView, ViewGroup parent, Bundle savedInstanceState) {
    }

    /**
     * Runs from onStart and from the inflation callback. videoView stays null until the
     * asynchronous inflation finishes, so a call from onStart before then does nothing, and the
     * callback starts the video.
     */
    protected void resumeVideo() {
        if (videoView != null && !videoView.isPlaying()) {
            playVideo();
        }
    }

    public int getLayoutId() {
        return R.layout.menu_pro;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Content views become INVISIBLE rather than GONE, so they keep their space under the panel;
     * null entries from getContentViews are skipped.
     */
    protected void showDetails() {
        if (tosLayout == null) {
            inflateTos();
        }
        tosLayout.setVisibility(View.VISIBLE);

        for (View v : getContentViews()) {
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Also works before the panel exists, since it then only makes the content views visible; the
     * inflation callback calls it this way.
     */
    protected void hideDetails() {
        if (tosLayout != null) {
            tosLayout.setVisibility(View.INVISIBLE);
        }
        for (View v : getContentViews()) {
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected String getDetailsText(String price) {
        return getContext().getResources().getString(R.string.pro_window_details_new, price);
    }

    /**
     * A pro user gets the manage-subscription text and callback. Anyone else gets the buy
     * callback, with label text chosen by UsageManager.isPayable. A new protected listener is set
     * on each call, so repeated updates keep only the current action.
     */
    protected void updateBuyButton() {
        if (buyButton != null) {
            if (AppConsts.isProVersion(getContext())) {
                buyButton.setText(R.string.pro_window_manage_sub);

                Util.setOnMultiClickProtectedListener(buyButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onManageSubscription(ProDialogFragment.this);
                        }
                    }
                }, MULTI_CLICK_DELAY);
            } else {
                buyButton.setText(UsageManager.isPayable(getContext()) ? R.string.pro_window_buy_pay : R.string.pro_window_try_now);
                Util.setOnMultiClickProtectedListener(buyButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onBuy(ProDialogFragment.this);
                        }
                    }
                }, MULTI_CLICK_DELAY);
            }
        }
    }

    /**
     * Cancel and its separator are both shown only when cancelShowing is true and the user is not
     * pro; otherwise both are GONE.
     */
    protected void updateCancelButton() {
        if (cancelButton != null && buySeparator != null) {
            int visibility = cancelShowing && !AppConsts.isProVersion(getContext()) ? View.VISIBLE : View.GONE;
            buySeparator.setVisibility(visibility);
            cancelButton.setVisibility(visibility);
        }
    }

    /**
     * A null or empty price is formatted as an empty string, so the details string never receives
     * null.
     */
    protected void updatePriceText() {
        if (detailsText != null) {
            if (AppConsts.isProVersion(getContext())) {
                detailsText.setText(Html.fromHtml(getContext().getResources().getString(R.string.pro_window_sub_active)));
            } else {
                String priceText = !TextUtils.isEmpty(price) ? price : "";
                detailsText.setText(Html.fromHtml(getDetailsText(priceText)));
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the restore button's space in the layout for pro users.
     */
    protected void updateTextRestore() {
        if (restoreButton != null) {
            restoreButton.setVisibility(AppConsts.isProVersion(getContext()) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Fails fast with a ClassCastException if the host activity does not implement
     * ProDialogCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (ProDialogCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ProDialogCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full-screen no-title theme, which getTheme later hands to the Dialog built in
        // onCreateDialog.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        if (savedInstanceState != null) {
            List<String> infosList = savedInstanceState.getStringArrayList(INFOS_KEY);

            // A missing list leaves infos at whatever value it already had.
            if (infosList != null) {
                infos = infosList.toArray(new String[0]);
            }
            cancelShowing = savedInstanceState.getBoolean(CANCEL_SHOWING_KEY);
            price = savedInstanceState.getString(PRICE_KEY);
            detailsShowing = savedInstanceState.getBoolean(DETAILS_SHOWING_KEY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key is routed to handleBack so that it can close the terms panel before the
        // dialog itself.
        dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                handleBack();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState) {
        // Only the stub is returned synchronously. Every view field stays null until the lambda
        // runs, which is why the update methods check for null.
        final View rootView = inflater.inflate(R.layout.menu_pro_stub, root, false);

        // The actual layout is inflated asynchronously and attached to the stub root
        new OkLayoutInflater(this).inflate(getLayoutId(), root, (view, continuation) -> {
            ((ViewGroup) rootView).addView(view);

            mainLayout = (ViewGroup) view.findViewById(R.id.menu_pro_layout_main);
            tosStub = (ViewStub) view.findViewById(R.id.menu_pro_layout_tos_stub);

            view.findViewById(R.id.menu_pro_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    notifyDismissed();
                }
            });

            restoreButton = (TextView) view.findViewById(R.id.menu_pro_restore);
            restoreButton.setMaxLines(1);
            restoreButton.setText(restoreButton.getText().toString().toUpperCase(Locale.getDefault()));
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onRestore(ProDialogFragment.this);
                    }
                }
            });
            updateTextRestore();

            videoView = (VideoView) view.findViewById(R.id.menu_pro_video);

            bindInfoRows(view);

            buySeparator = view.findViewById(R.id.menu_pro_buy_separator);

            buyButton = (TextFitTextView) view.findViewById(R.id.menu_pro_buy);
            buyButton.setMaxLines(2);
            // Only a bitmap background can be wrapped with rounded 10 dp corners; any other
            // drawable is left as it is.
            Drawable drawable = buyButton.getBackground();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), bitmap);
                mDrawable.setCornerRadius(Util.pxFromDp(getContext(), 10f));
                buyButton.setBackground(mDrawable);
            }
            updateBuyButton();

            cancelButton = (TextFitButton) view.findViewById(R.id.menu_pro_cancel);
            cancelButton.setMaxLines(2);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();

                    notifyDismissed();
                }
            });
            updateCancelButton();

            detailsText = (TextFitTextView) view.findViewById(R.id.menu_pro_details);
            detailsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails();
                }
            });
            updatePriceText();

            onLayoutReady(view, (ViewGroup) rootView, savedInstanceState);

            // The flag is cleared after use so the saved state reopens the panel only once.
            if (detailsShowing) {
                showDetails();
                detailsShowing = false;
            } else {
                hideDetails();
            }

            // Called here with the inflated layout so code in onViewCreated sees the real views
            // once they are attached.
            onViewCreated(view, savedInstanceState);

            resumeVideo();

            return null;
        });
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infos != null) {
            outState.putStringArrayList(INFOS_KEY, new ArrayList<>(Arrays.asList(infos)));
        }
        // Saved from the panel's actual visibility, not from the detailsShowing field, which has
        // already been cleared.
        outState.putBoolean(DETAILS_SHOWING_KEY, isTosShowing());
        outState.putBoolean(CANCEL_SHOWING_KEY, isCancelShowing());
        outState.putString(PRICE_KEY, price);
    }

    @Override
    public void onStart() {
        super.onStart();
        resumeVideo();
    }

    /**
     * Suspending releases the video when the dialog is hidden; in onStart, resumeVideo finds it
     * not playing and calls playVideo again.
     */
    @Override
    public void onStop() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.suspend();
        }
        super.onStop();
    }

    /**
     * Views that the terms panel hides and hideDetails restores; subclasses can return more, and
     * null entries are allowed.
     */
    protected View[] getContentViews() {
        return new View[]{mainLayout};
    }

    /**
     * Re-runs every state-dependent update, so a change of pro status refreshes labels, listeners
     * and visibility.
     */
    @Override
    public void updateBannerVisibility(boolean hidden, boolean animated) {
        super.updateBannerVisibility(hidden, animated);
        updateTextRestore();
        updatePriceText();
        updateBuyButton();
        updateCancelButton();
    }

    /**
     * Joins five strings with blank lines between them; a null price becomes an empty string in
     * the third.
     */
    protected String getTosText() {
        return getContext().getString(R.string.pro_window_tos_info1) +
                "\n\n" +
                getContext().getString(R.string.pro_window_tos_info2) +
                "\n\n" +
                getContext().getString(R.string.pro_window_tos_info3, price != null ? price : "") +
                "\n\n" +
                getContext().getString(R.string.pro_window_tos_info4) +
                "\n\n" +
                getContext().getString(R.string.pro_window_tos_info5);
    }

    /**
     * Implemented by the host activity, as onAttach enforces; each method receives the fragment
     * that raised the event.
     */
    public interface ProDialogCallback {

        void onRestore(ProDialogFragment proDialogFragment);

        void onBuy(ProDialogFragment proDialogFragment);

        void onManageSubscription(ProDialogFragment fragment);

        void onDismissed(ProDialogFragment fragment);
    }
}
