/*
 * Hosts the users' content section: a ViewPager of four tabs built from TabItem entries, a
 * TabLayout that shows the adapter's custom tab views, and a banner ad container. onCreateView
 * builds the pager, opens it at startPage, wires the tab strip and finds the ad container.
 * markAdShown later fills that container. Selecting the ranking page asks its fragment to start
 * login, and onDestroyView runs the onDestroyContent hook after the base teardown.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.tattoolibrary.AdBaseFragment;
import com.mobile.bizo.tattoolibrary.R;

public class UsersContentFragment extends AdBaseFragment {
    
    public static final int POPULAR_TAB = 1;
    public static final int RECENT_TAB = 2;
    
    protected UsersContentTabsAdapter tabAdapter;
    protected ViewPager pager;
    protected TabLayout tabLayout;
    protected ViewGroup adContainer;
    
    /**
     * This is a zero-based pager index, so POPULAR_TAB (1) opens the second item, the popular
     * gallery. It takes effect only if set before onCreateView runs.
     */
    protected int startPage = POPULAR_TAB;
    
    /**
     * Both results are discarded, so only the side effects of these calls count. They run before
     * the tab adapter creates its child fragments.
     */
    protected void loadContentSources() {
        getMainActivity().getUsersContentDefaultThumb();
        getMainActivity().getPicasso();
    }
    
    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }
    
    protected ViewGroup findAdContainer(View mainView) {
        return (ViewGroup)mainView.findViewById(R.id.usersContent_adContainer);
    }
    
    @Override
    protected void markAdShown() {
        // adContainer belongs to the view, so the banner is skipped when the view is gone. The
        // base class is still told the ad was shown.
        if(getView() != null) {
            loadBannerWithFallback(getTattooApp().getUsersContentBannerId(), getTattooApp().getUsersContentFallbackBannerId(), adContainer, true);
        }
        super.markAdShown();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.users_content, container, false);

        loadContentSources();
        
        // The array order sets the pager positions: 0 ranking, 1 popular, 2 new, 3 local. This is
        // why POPULAR_TAB is 1 and RECENT_TAB is 2.
        UsersContentTabsAdapter.TabItem[] tabItems = new UsersContentTabsAdapter.TabItem[] {
                new UsersContentTabsAdapter.TabItem(R.string.users_content_ranking_title, R.drawable.users_content_tab_ranking, true),
                new UsersContentTabsAdapter.TabItem(R.string.users_content_popular, R.drawable.users_content_tab_popular, UsersContentGalleryFragment.SortOrder.MOST_POPULAR, false),
                new UsersContentTabsAdapter.TabItem(R.string.users_content_new, R.drawable.users_content_tab_new, UsersContentGalleryFragment.SortOrder.MOST_RECENT, false),
                new UsersContentTabsAdapter.TabItem(R.string.users_content_local, R.drawable.users_content_tab_local, UsersContentGalleryFragment.SortOrder.MOST_POPULAR, true)
        };

        pager = (ViewPager)v.findViewById(R.id.usersContent_pager);
        tabAdapter = new UsersContentTabsAdapter(getMainActivity(), getChildFragmentManager(), tabItems);
        pager.setAdapter(tabAdapter);
        pager.setCurrentItem(startPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int i) { }

            @Override
            public void onPageSelected(int position) {
                if(tabAdapter != null) {
                    // Only the ranking page reacts to being selected; a null fragment or any other
                    // page type is ignored.
                    Fragment f = tabAdapter.getFragment(position);
                    if(f != null && f instanceof UsersContentRankingFragment) {
                        ((UsersContentRankingFragment)f).startLogin();
                    }
                }
            }
        });

        tabLayout = (TabLayout)v.findViewById(R.id.usersContent_tabs);
        // setupWithViewPager creates one tab per adapter page. The loop then swaps in the
        // adapter's custom views and marks as selected the one at the tab layout's selected
        // position, so the start page is highlighted at once.
        tabLayout.setupWithViewPager(pager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View tabView = tabAdapter.getTabView(i);
            tab.setCustomView(tabView);
            tabView.setSelected(tabLayout.getSelectedTabPosition() == i);
        }
        styleTabDividers();

        adContainer = findAdContainer(v);

        // savedInstanceState is null only on first creation, so the offline toast is not repeated
        // after a configuration change.
        if(savedInstanceState == null && !NetHelper.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.users_content_offline, Toast.LENGTH_SHORT).show();
        }

        return v;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroyContent runs only after the base class has torn down the view.
        onDestroyContent();
    }
    
    protected void onDestroyContent() {
        // Hook for subclasses.
    }
    
    protected void styleTabDividers() {
        // Child 0 of the TabLayout is the strip holding the tab views, and the local tabLayout
        // below is that strip, not the field. SHOW_DIVIDER_MIDDLE draws separators only between
        // tabs, not at the ends.
        View root = tabLayout.getChildAt(0);
        if (root instanceof LinearLayout) {
            LinearLayout tabLayout = (LinearLayout)root;
            tabLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            
            tabLayout.setDividerDrawable(getResources().getDrawable(R.drawable.users_content_tabs_separator));
        }
    }

}
