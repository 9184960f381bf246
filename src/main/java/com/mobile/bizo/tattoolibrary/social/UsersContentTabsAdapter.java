/*
 * Builds one fragment per TabItem: an item with no sort order becomes a ranking fragment, any
 * other a gallery fragment whose defaults come through its arguments. instantiateItem and
 * destroyItem keep a map from position to live fragment, so callers can reach a page by position.
 * getTabView builds each tab's icon-and-title header.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.MainActivity;

/**
 * The users' content pages: the ranking, or a gallery with its sort order.
 */
public class UsersContentTabsAdapter extends FragmentPagerAdapter {

	public static class TabItem {
		protected final int titleResId;
		protected final int iconResId;
		/**
		 * Null marks the ranking page; getItem chooses the fragment type by this field alone.
		 */
		protected final UsersContentGalleryFragment.SortOrder sortOrder;
		/**
		 * Used only by gallery pages.
		 */
		protected final boolean onlyMine;
		/**
		 * Used only by the ranking page.
		 */
		protected final boolean disableAutostartLogin;

		/**
		 * The ranking page. The tabs start its sign-in when the page is selected, not when it is
		 * created beside the shown one.
		 */
		public TabItem(int titleResId, int iconResId, boolean disableAutostartLogin) {
			this(titleResId, iconResId, null, false, disableAutostartLogin);
		}

		/**
		 * A gallery page, with the local author's photos only if onlyMine.
		 */
		public TabItem(int titleResId, int iconResId, UsersContentGalleryFragment.SortOrder sortOrder, boolean onlyMine) {
			this(titleResId, iconResId, sortOrder, onlyMine, false);
		}

		protected TabItem(int titleResId, int iconResId, UsersContentGalleryFragment.SortOrder sortOrder, boolean onlyMine, boolean disableAutostartLogin) {
			this.titleResId = titleResId;
			this.iconResId = iconResId;
			this.sortOrder = sortOrder;
			this.onlyMine = onlyMine;
			this.disableAutostartLogin = disableAutostartLogin;
		}
	}

	protected final MainActivity activity;
	protected final TabItem[] items;
	protected final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

	public UsersContentTabsAdapter(MainActivity activity, FragmentManager fragmentManager, TabItem[] items) {
		// Only the page being shown is resumed; the pages built beside it stay merely started.
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public Fragment getItem(int position) {
		// Called only when the fragment manager has no fragment for the position yet. The settings
		// travel as arguments, so a fragment restored later keeps them.
		TabItem item = items[position];
		Bundle args = new Bundle();
		Fragment fragment;
		if (item.sortOrder == null) {
			fragment = new UsersContentRankingFragment();
			args.putBoolean(UsersContentRankingFragment.DISABLE_AUTOSTART_LOGIN_KEY, item.disableAutostartLogin);
		} else {
			fragment = new UsersContentGalleryFragment();
			// Stored by ordinal, so reordering the SortOrder constants would change what a saved
			// page restores.
			args.putInt(UsersContentGalleryFragment.DEFAULT_SORT_ORDER_ARG, item.sortOrder.ordinal());
			args.putBoolean(UsersContentGalleryFragment.DEFAULT_ONLY_MINE_ARG, item.onlyMine);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getString(items[position].titleResId);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Also a page the fragment manager restored, so getFragment finds either.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Records the fragment whether it is new from getItem or restored by the fragment manager.
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Forgotten before the superclass removes it, so getFragment never returns a page already
		// torn down.
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * The page's fragment, or null while the pager has not created it.
	 */
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}

	public View getTabView(int position) {
		// Inflated with no parent, so the layout params of the XML root are not applied; the tab
		// container sets its own.
		View tabView = LayoutInflater.from(activity).inflate(R.layout.pics_tab_indicator, null);
		((ImageView) tabView.findViewById(R.id.icon)).setImageResource(items[position].iconResId);
		((TextView) tabView.findViewById(R.id.title)).setText(items[position].titleResId);
		return tabView;
	}
}
