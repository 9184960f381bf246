/*
 * Shows the "pro" offer dialog on top of ProDialogFragment, with a scrolling layout that has free
 * and pro plan prices, a comparison table of up to six feature rows, a user-count line and a dated
 * timeline. onLayoutReady receives the inflated view, looks up the widgets, fills in the prices
 * and binds the comparison rows, free features first. It then applies the stored scroll background
 * and shows or hides the timeline. The feature arrays and scroll offset outlive recreation:
 * onSaveInstanceState writes them, and onCreate reads them back before the layout is built. The
 * timeline is refreshed again whenever video resumes or the banner visibility changes.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.ContentResolver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class ProV2DialogFragment extends ProDialogFragment {
    protected ScrollView scrollView;
    protected ViewGroup bottomPanel;
    protected TextFitTextView freePlanPrice;
    protected TextFitTextView freePlanInfo;
    protected TextFitTextView proPlanPrice;
    protected TextFitTextView proPlanInfo;
    protected ConstraintLayout comparisonContainer;
    protected ViewGroup[] comparisonRows;
    protected TextView usersText;
    protected String[] featuresFree;
    protected String[] featuresPro;
    protected int backgroundResId;

    /**
     * Adds the given number of hours to the current time and formats the result as day, short
     * month name and year in the default locale.
     */
    private String formatDateOffset(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, hours);
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(c.getTime());
    }

    /**
     * 24 × 7 = 168 hours, a week ahead. Subclasses may override it to move the subscription date.
     */
    protected int getSubLabelOffsetHours() {
        return 24 * 7;
    }

    /**
     * 24 × 5 = 120 hours, five days ahead, used for the notification date in the timeline.
     */
    protected int getNotifOffsetHours() {
        return 24 * 5;
    }

    /**
     * Builds an android.resource URI that points at the raw resource onboarding2 in this app's own
     * package.
     */
    @Override
    protected String getVideoPath() {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + getContext().getApplicationInfo().packageName + "/raw/" + "onboarding2";
    }

    /**
     * Restored from saved state in onCreate and applied to the scroll view once layout has run.
     */
    protected int scrollY;

    protected static final String KEY_FEATURES_FREE = "featuresFree";
    protected static final String KEY_FEATURES_PRO = "featuresPro";
    protected static final String KEY_SCROLL_Y = "scrollY";

    /**
     * No-arg constructor used when the framework recreates the fragment. The feature arrays then
     * come only from the saved state read in onCreate.
     */
    public ProV2DialogFragment() {
    }

    public ProV2DialogFragment(String[] features, String[] featuresFree, String[] featuresPro,
                               boolean hideRestore, String price) {
        super(features, hideRestore, price);
        this.featuresFree = featuresFree;
        this.featuresPro = featuresPro;
    }

    @Override
    public void onLayoutReady(View view, ViewGroup containter, Bundle savedInstanceState) {
        super.onLayoutReady(view, containter, savedInstanceState);

        bottomPanel = view.findViewById(R.id.prov2_bottom_panel);

        scrollView = view.findViewById(R.id.prov2_scroll);
        // Posted so that the scroll runs after layout. ScrollView clamps scrollTo to its content
        // size, which is still zero before the first layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });

        freePlanPrice = view.findViewById(R.id.prov2_plan_free_price);
        freePlanInfo = view.findViewById(R.id.prov2_plan_free_info);
        proPlanPrice = view.findViewById(R.id.prov2_plan_pro_price);
        proPlanInfo = view.findViewById(R.id.prov2_plan_pro_info);
        new TextFitHelper().addViews(freePlanInfo, proPlanInfo);
        // The price views must be looked up before this call, because updatePlanPrices writes to
        // them without a null check.
        updatePlanPrices();

        comparisonContainer = view.findViewById(R.id.prov2_comparison_inner_container);
        // Six fixed rows. Features beyond this count are never shown.
        comparisonRows = new ViewGroup[] {
                view.findViewById(R.id.prov2_comparison_row0),
                view.findViewById(R.id.prov2_comparison_row1),
                view.findViewById(R.id.prov2_comparison_row2),
                view.findViewById(R.id.prov2_comparison_row3),
                view.findViewById(R.id.prov2_comparison_row4),
                view.findViewById(R.id.prov2_comparison_row5)
        };
        // Needs comparisonRows and comparisonContainer assigned first, and both feature arrays
        // must be non-null.
        bindComparisonRows(view);
        ((TextFitTextView)view.findViewById(R.id.prov2_comparison_free_header)).setMaxLines(1);
        ((TextFitTextView)view.findViewById(R.id.prov2_plan_free_title)).setMaxLines(1);

        usersText = view.findViewById(R.id.prov2_users_text);
        String users = getContext().getString(R.string.prov2_users_count);
        // The user-count string is inserted into the prov2_users format string.
        String usersTxt = getContext().getString(R.string.prov2_users, users);
        usersText.setText(usersTxt);

        // Reapplies a background that setScrollBackground stored before the scroll view existed.
        setScrollBackground(backgroundResId);

        initTimelineViews(view);
        // Needs initTimelineViews first, because updateTimeline returns early while timelineLayout
        // is null.
        updateTimeline();
    }

    @Override
    protected void resumeVideo() {
        super.resumeVideo();
        updateTimeline();
    }

    /**
     * Returns 0 before the layout exists, so onSaveInstanceState can call it at any time.
     */
    public int getScrollOffset() {
        return scrollView != null ? scrollView.getScrollY() : 0;
    }

    protected TextFitTextView timelineInfo1;
    protected TextFitTextView timelineInfo2;
    protected TextFitTextView timelineInfo3;
    protected TextView timelineTitle;
    protected ViewGroup timelineLayout;
    protected TextView timelineStartLabel;
    protected TextView timelineStartDescription;
    protected TextView timelineSubLabel;
    protected TextView timelineSubDescription;
    protected TextView timelineNotifLabel;
    protected TextView timelineNotifDescription;

    /**
     * Looks up the timeline views and scales their text with Util.adjustTextSize. The label and
     * description views get factor 0.6, the notification pair gets 0.27, and the three info texts
     * are grouped in one TextFitHelper.
     */
    protected void initTimelineViews(View view) {
        timelineTitle = view.findViewById(R.id.prov2_timeline_title);
        timelineLayout = view.findViewById(R.id.prov2_timeline_layout);
        timelineStartLabel = view.findViewById(R.id.prov2_timeline_start_label);
        timelineStartDescription = view.findViewById(R.id.prov2_timeline_start_description);
        timelineNotifLabel = view.findViewById(R.id.prov2_timeline_notif_label);
        timelineNotifDescription = view.findViewById(R.id.prov2_timeline_notif_description);
        timelineSubLabel = view.findViewById(R.id.prov2_timeline_sub_label);
        timelineSubDescription = view.findViewById(R.id.prov2_timeline_sub_description);

        TextView[] tl1views = new TextView[] {
                timelineStartLabel, timelineStartDescription, timelineSubLabel, timelineSubDescription
        };
        for (TextView in : tl1views)
            Util.adjustTextSize(in, 0.6f);

        TextView[] tl2views = new TextView[] {
                timelineNotifLabel, timelineNotifDescription
        };
        for (TextView in : tl2views)
            Util.adjustTextSize(in, 0.27f);

        timelineInfo1 = view.findViewById(R.id.prov2_timeline_info1);
        timelineInfo2 = view.findViewById(R.id.prov2_timeline_info2);
        timelineInfo3 = view.findViewById(R.id.prov2_timeline_info3);

        new TextFitHelper().addViews(timelineInfo1, timelineInfo2, timelineInfo3);
    }

    /**
     * The id is stored, so a call made before layout takes effect in onLayoutReady. An id of 0
     * means the plain prov2_bg color is used instead of a drawable.
     */
    public void setScrollBackground(int resid) {
        backgroundResId = resid;
        if (scrollView != null) {
            if (resid != 0) {
                scrollView.setBackgroundResource(resid);
            } else {
                scrollView.setBackgroundColor(getContext().getResources().getColor(R.color.prov2_bg));
            }
        }
    }

    /**
     * The timeline shows only when the app is not pro and no promotion is active.
     */
    protected boolean shouldShowTimeline() {
        return !AppConsts.isProVersion(getContext()) && !UsageManager.isPromotionActive(getContext());
    }

    /**
     * Null or empty text makes the row INVISIBLE, so it keeps its space in the table. Otherwise
     * the row gets the text, its text view joins the shared helper, and the free-column icon is
     * set to yes or no.
     */
    protected void bindComparisonRow(ViewGroup row, String txt, boolean showYes, TextFitHelper helper) {
        if (TextUtils.isEmpty(txt)) {
            row.setVisibility(View.INVISIBLE);
            return;
        }

        TextFitTextView featureText = row.findViewById(R.id.prov2_comparison_row_text);
        featureText.setText(txt);
        helper.addView(featureText);

        ((ImageView)row.findViewById(R.id.prov2_comparison_row_free_icon)).setImageResource(
                showYes ? R.drawable.prov2_comparison_yes : R.drawable.prov2_comparison_no
        );
    }

    /**
     * Fills rows in order: free features with a yes icon, then pro features with a no icon, then
     * blank rows. For example, with 2 free and 3 pro features, rows 0–1 are free, rows 2–4 are
     * pro, filledRows is 5 and row 5 is hidden. Because 5 is not below 5, the container width
     * becomes 0.9 and the header bias 0.05. With 2 + 2 features, filledRows is 4, so the width is
     * 1.0 and the bias 0.1.
     */
    protected void bindComparisonRows(View fragView) {
        TextFitHelper helper = new TextFitHelper();

        int idx = 0;
        int cnt = 0;
        for (; idx < comparisonRows.length && idx < featuresFree.length; idx++, cnt++)
            bindComparisonRow(comparisonRows[idx], featuresFree[cnt], true, helper);
        // idx continues from the first loop while cnt restarts at 0. The bound is therefore the
        // combined length of both arrays, and cnt indexes into featuresPro.
        for (cnt = 0; idx < comparisonRows.length && idx < featuresPro.length + featuresFree.length; idx++, cnt++)
            bindComparisonRow(comparisonRows[idx], featuresPro[cnt], false, helper);
        // number of rows holding a feature, before the remaining ones are hidden
        int filledRows = idx;
        for (; idx < comparisonRows.length; idx++)
            bindComparisonRow(comparisonRows[idx], null, false, helper);

        // Layout parameters change only when at least one row is left blank. A full table of six
        // keeps the values from the XML.
        if (filledRows < comparisonRows.length) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) comparisonContainer.getLayoutParams();
            clp.matchConstraintPercentWidth = filledRows < 5 ? 1.f : 0.9f;
            comparisonContainer.setLayoutParams(clp);

            ConstraintLayout.LayoutParams clpHeaders = (ConstraintLayout.LayoutParams)fragView.findViewById(
                    R.id.prov2_comparison_free_header).getLayoutParams();
            clpHeaders.verticalBias = filledRows < 5 ? 0.1f : 0.05f;
            fragView.findViewById(R.id.prov2_comparison_free_header).setLayoutParams(clpHeaders);

            View proHeader = fragView.findViewById(R.id.prov2_comparison_pro_header);
            ConstraintLayout.LayoutParams clpProHeader = (ConstraintLayout.LayoutParams) proHeader.getLayoutParams();
            // The pro header copies the free header's bias so both headers stay level.
            clpProHeader.verticalBias = clpHeaders.verticalBias;
            proHeader.setLayoutParams(clpProHeader);
        }

        // The first row's separator is always hidden, whether or not that row holds a feature.
        comparisonRows[0].findViewById(R.id.prov2_comparison_row_separator).setVisibility(View.INVISIBLE);
    }

    /**
     * The free price reuses the pro price's formatting with every number replaced by 0. For
     * example, "$4.99" becomes "$0" and "12,99 €" becomes "0 €". A null or empty price is passed
     * through unchanged to both views.
     */
    protected void updatePlanPrices() {
        String pText = price;

        if (!TextUtils.isEmpty(pText)) {
            pText = pText.replaceAll("[0-9]+[.,]?[0-9]*", "0");
        }

        freePlanPrice.setText(pText);
        proPlanPrice.setText(price);
    }

    /**
     * Does nothing before initTimelineViews has run. When shown, the notification label is now
     * plus 120 hours and the subscription label is now plus 168 hours, and that same date is
     * inserted into the info2 text.
     */
    protected void updateTimeline() {
        if (timelineLayout == null)
            return;

        if (!shouldShowTimeline()) {
            timelineTitle.setVisibility(View.GONE);
            timelineLayout.setVisibility(View.GONE);
        } else {
            timelineTitle.setVisibility(View.VISIBLE);
            timelineLayout.setVisibility(View.VISIBLE);
            timelineNotifLabel.setText(formatDateOffset(getNotifOffsetHours()));
            String subLabelText = formatDateOffset(getSubLabelOffsetHours());
            timelineSubLabel.setText(subLabelText);
            timelineInfo2.setText(getContext().getString(R.string.prov2_timeline_info2, subLabelText));

            // With no price the description is empty. Otherwise it reads as the price followed by
            // " / " and the pro plan title.
            String subDescText = "";
            if (!TextUtils.isEmpty(price)) {
                subDescText = price;
                subDescText += " / " + getContext().getString(R.string.prov3_plan_pro_title);
            }
            timelineSubDescription.setText(subDescText);
        }
    }

    /**
     * The saved scroll offset defaults to 0 if its key is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<String> list = savedInstanceState.getStringArrayList(KEY_FEATURES_FREE);
            // A saved list replaces the constructor values. A missing list leaves the field as it is.
            if (list != null)
                featuresFree = list.toArray(new String[0]);
            list = savedInstanceState.getStringArrayList(KEY_FEATURES_PRO);
            if (list != null)
                featuresPro = list.toArray(new String[0]);
            scrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Arrays are saved only when non-null, so onCreate keeps any constructor values when a key is
     * absent. The scroll offset is read live from the view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (featuresFree != null)
            outState.putStringArrayList(KEY_FEATURES_FREE, new ArrayList<String>(Arrays.asList(featuresFree)));
        if (featuresPro != null)
            outState.putStringArrayList(KEY_FEATURES_PRO, new ArrayList<String>(Arrays.asList(featuresPro)));
        outState.putInt(KEY_SCROLL_Y, getScrollOffset());
    }

    /**
     * Refreshes the timeline after the base class updates the banner, since promotion or pro state
     * may have changed.
     */
    @Override
    public void updateBannerVisibility(boolean hidden, boolean animated) {
        super.updateBannerVisibility(hidden, animated);
        updateTimeline();
    }

    @Override
    public int getLayoutId() {
        return R.layout.prov2_dialog;
    }

    /**
     * Both entries are null until onLayoutReady has looked them up.
     */
    @Override
    protected View[] getContentViews() {
        return new View[] {scrollView, bottomPanel};
    }
}
