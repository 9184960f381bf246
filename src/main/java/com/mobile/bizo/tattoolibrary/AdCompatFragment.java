/*
 * DialogFragment counterpart of the banner base fragment. It sends the same "opened_" event on
 * creation, forwards pause, resume and destroy to its own AdBannerManager, and marks adShown on a
 * resume after AdMob initialisation or on showAdIfNeeded. Banner loading, text styling and logger
 * access are thin wrappers around the manager or the host activity. It has no transition listener
 * and does no start or stop logging. The helpers cast getActivity() to MainActivity, so the dialog
 * must be attached to one.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.bizo.common.LoggerSP;

public class AdCompatFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Each dialog owns its manager and therefore its own AdView.
     */
    protected AdBannerManager adManager = new AdBannerManager();

    protected boolean adShown;

    public AdCompatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass named Foo sends opened_Foo.
        getTattooApp().sendEvent(new StringBuilder("opened_").append(getClass().getSimpleName()).toString());
    }

    @Override
    public void onDestroy(){
        // Releases the AdView, if one was created, before the dialog is destroyed.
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
        // adShown is marked only after AdMob initialisation is done, so earlier resumes leave it
        // false.
        if(BaseActivity.adMobStatus == BaseActivity.AdmobInitStatus.INIT_DONE) {
            if (!adShown) {
                markAdShown();
            }
        }
        super.onResume();
    }

    protected boolean isProVersion() {
        // Reads the activity's local purchase flag. AdBannerManager decides with AppConsts
        // instead.
        return getMainActivity().isPurchasedLocally();
    }

    /**
     * Unlike onResume, this does not check AdMob initialisation.
     */
    public void showAdIfNeeded() {
        if(!adShown) {
            markAdShown();
        }
    }

    /**
     * Passing true hides both the AdView and any custom banner view.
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

    protected void markAdShown() {
        adShown = true;
    }

    protected LoggerSP getLogger() {
        return getMainActivity().getLogger();
    }

    /**
     * Returns null while detached, and throws ClassCastException if the host is not a
     * MainActivity.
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
     * Tries the main id first and the fallback id second, following AdBannerManager.
     */
    protected boolean loadBannerWithFallback(String mainAdUnitId, String fallbackAdUnitId, ViewGroup bannerContainer, boolean hideOnFail) {
       return adManager.loadBannerWithFallback(getMainActivity(), mainAdUnitId, fallbackAdUnitId, bannerContainer, hideOnFail);
    }
}
