/*
 * Base class for the app's ad-carrying fragments. On creation it reports an "opened_" event named
 * after the concrete class, and it ties an AdBannerManager's pause, resume and destroy to the
 * fragment lifecycle. Subclasses load banners and style text through thin wrappers that pass the
 * host activity along. adShown is set on the first resume after AdMob has finished initialising,
 * or on the first showAdIfNeeded call whether or not it has. Every helper casts getActivity() to
 * MainActivity, so the fragment must be attached to a MainActivity when they run.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.common.LoggerSP;

public abstract class AdBaseFragment extends Fragment {

    /**
     * Optional. When it is set at the time onCreateAnimation runs, the fragment's transition
     * callbacks are forwarded to it.
     */
    protected Animation.AnimationListener animationListener;

    /**
     * Each fragment instance has its own manager, and so owns and releases its own AdView.
     */
    protected AdBannerManager adManager = new AdBannerManager();

    /**
     * Starts false. Once it is true, onResume and showAdIfNeeded stop calling markAdShown.
     */
    protected boolean adShown;

    public AdBaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass named Foo sends the event opened_Foo.
        getTattooApp().sendEvent(new StringBuilder("opened_").append(getClass().getSimpleName()).toString());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With no listener, the default animation is returned unchanged.
        if(animationListener != null) {
            Animation result = super.onCreateAnimation(transit, enter, nextAnim);

            // Fragment's default returns null, so the animation resource is loaded here to have an
            // Animation to attach the wrapper to. A nextAnim of 0 means no animation and leaves
            // the result null.
            if(result == null && nextAnim != 0) {
                result = AnimationUtils.loadAnimation(getContext(), nextAnim);
            }

            if(result != null) {
                // The wrapper reads the field on every callback, so calling
                // setAnimationListener(null) partway through an animation stops the forwarding
                // without detaching anything.
                result.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if(animationListener != null) {
                            animationListener.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(animationListener != null) {
                            animationListener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if(animationListener != null) {
                            animationListener.onAnimationRepeat(animation);
                        }
                    }
                });
            }

            return result;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onDestroy(){
        // Releases the AdView, if one was created, before the fragment finishes being destroyed.
        adManager.destroyAd();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        adManager.pauseAd();
        super.onPause();
    }

    @Override
    public void onResume() {
        adManager.resumeAd();
        // The ad is resumed before super.onResume. adShown is marked only once the activity's
        // static AdMob status reads INIT_DONE, so a resume during initialisation leaves it false
        // for a later resume or showAdIfNeeded call.
        if(BaseActivity.adMobStatus == BaseActivity.AdmobInitStatus.INIT_DONE) {
            if (!adShown) {
                markAdShown();
            }
        }
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
        logMessage(getClass().getSimpleName() + " onStart");
    }

    @Override
    public void onStop(){
        super.onStop();
        logMessage(getClass().getSimpleName() + " onStop");
    }

    protected boolean isProVersion() {
        // Reads the activity's local purchase flag. AdBannerManager decides with AppConsts
        // instead.
        return getMainActivity().isPurchasedLocally();
    }

    /**
     * Returns whether a logger was available. Without one the message is dropped.
     */
    protected boolean logMessage(String message) {
        LoggerSP logger = getLogger();
        if(logger != null) {
            logger.log(message);
            return true;
        }
        return false;
    }

    /**
     * Same contract as logMessage, but for a throwable.
     */
    protected boolean logError(Throwable e) {
        LoggerSP logger = getLogger();
        if(logger != null) {
            logger.log(e);
            return true;
        }
        return false;
    }

    /**
     * Unlike onResume, this marks the ad as shown without checking AdMob initialisation.
     */
    public void showAdIfNeeded() {
        if(!adShown) {
            markAdShown();
        }
    }

    /**
     * Passing true hides both the AdView and any custom banner through the manager.
     */
    public void updateBannerVisibility(boolean hidden, boolean animated) {
        setBannerVisible(hidden);
    }

    public void onProDialogDismissed(ProDialogFragment dialog) {
    }

    @SuppressLint("MissingPermission")
    protected boolean loadBanner(String adUnitId, ViewGroup adBannerView, boolean hideOnFail) {
        return adManager.loadBanner(getMainActivity(), adUnitId, adBannerView, hideOnFail);
    }

    protected boolean loadOtherBanner(String secondAdUnitId, ViewGroup adBannerView, boolean hideOnFail) {
        return adManager.loadOtherBanner(getMainActivity(), secondAdUnitId, adBannerView, hideOnFail);
    }

    protected boolean showCustomBanner(ViewGroup adBannerView, Point adViewSize) {
        return adManager.showCustomBanner(getMainActivity(), adBannerView, adViewSize);
    }

    protected void setBannerVisible(boolean hidden) {
        adManager.setBannerVisible(hidden);
    }

    protected boolean applyTextStyle(TextView textView) {
        return getMainActivity().styleView(textView);
    }

    protected void applyTextStyles(TextView ...textView) {
        getMainActivity().styleViews(textView);
    }

    protected void setTextStyle(TextView textView) {
        getMainActivity().toUpperCaseText(textView);
    }

    protected void setTextStyles(TextView ...textView) {
        getMainActivity().toUpperCaseAll(textView);
    }

    /**
     * This protected hook can be overridden. The base version only records the flag, and that flag
     * is what prevents later calls.
     */
    protected void markAdShown() {
        adShown = true;
    }

    protected LoggerSP getLogger() {
        return getMainActivity().getLogger();
    }

    /**
     * Returns null while the fragment is detached, and throws ClassCastException if the host is
     * not a MainActivity.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected TattooLibraryApp getTattooApp() {
        return (TattooLibraryApp)getActivity().getApplication();
    }

    protected LocaleTypeface getTextStyler() {
        return getMainActivity().getTextStyler();
    }

    /**
     * Uses the manager's order: the main id first, then the fallback id, and hides the container
     * when neither is usable and hideOnFail is true.
     */
    protected boolean loadBannerWithFallback(String mainAdUnitId, String fallbackAdUnitId, ViewGroup bannerContainer, boolean hideOnFail) {
       return adManager.loadBannerWithFallback(getMainActivity(), mainAdUnitId, fallbackAdUnitId, bannerContainer, hideOnFail);
    }

    /**
     * Must be set before the transition's animation is created, because onCreateAnimation only
     * wraps when this is non-null at that moment.
     */
    public void setAnimationListener(Animation.AnimationListener animationListener) {
        this.animationListener = animationListener;
    }
}
