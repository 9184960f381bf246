/*
 * Inflates the main menu and sends every button tap to the hosting activity's MenuActionListener.
 * The users-content button is shown only when the app enables it. The gallery button is shown only
 * while PhotoStorage lists saved photos, so updateGalleryVisibility can be called again after
 * photos change. The view reference is dropped when the view is destroyed.
 */
package com.mobile.bizo.tattoolibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main menu: one control for each place the app starts from. A tap is passed on to the
 * activity, which must be a MenuActionListener.
 */
public class MenuFragment extends AdBaseFragment implements View.OnClickListener {

	public interface MenuActionListener {
		void onStartSelected(MenuFragment fragment);

		void onGallerySelected(MenuFragment fragment);

		void onMoreAppsSelected(MenuFragment fragment);

		void onMorePicturesSelected(MenuFragment fragment);

		void onUsersContentSelected(MenuFragment fragment);

		void onSettingsSelected(MenuFragment fragment);

		void onRateSelected(MenuFragment fragment);

		void onMenuPro(MenuFragment fragment);
	}

	protected View galleryButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.menu_fragment, container, false);
		int[] ids = { R.id.menu_start, R.id.menu_gallery, R.id.menu_more_apps, R.id.menu_more_pictures,
				R.id.menu_users_content, R.id.menu_settings, R.id.menu_rate, R.id.menu_get_pro };
		for (int id : ids) {
			// Every button shares this fragment's onClick, which dispatches by view id.
			root.findViewById(id).setOnClickListener(this);
		}
		root.findViewById(R.id.menu_users_content).setVisibility(getTattooApp().isUsersContentEnabled() ? View.VISIBLE : View.GONE);
		galleryButton = root.findViewById(R.id.menu_gallery);
		updateGalleryVisibility();
		return root;
	}

	@Override
	public void onDestroyView() {
		// Cleared so that a later updateGalleryVisibility call does nothing instead of touching a
		// destroyed view.
		galleryButton = null;
		super.onDestroyView();
	}

	/**
	 * The gallery is offered only when there are saved photos.
	 */
	public void updateGalleryVisibility() {
		if (galleryButton != null) {
			// The photo list is fetched again on every call.
			galleryButton.setVisibility(PhotoStorage.listAllPhotos(getMainActivity()).isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		// The cast throws ClassCastException if the host activity does not implement
		// MenuActionListener.
		MenuActionListener listener = (MenuActionListener) getActivity();
		int id = view.getId();
		if (id == R.id.menu_start) {
			listener.onStartSelected(this);
		} else if (id == R.id.menu_gallery) {
			listener.onGallerySelected(this);
		} else if (id == R.id.menu_more_apps) {
			listener.onMoreAppsSelected(this);
		} else if (id == R.id.menu_more_pictures) {
			listener.onMorePicturesSelected(this);
		} else if (id == R.id.menu_users_content) {
			listener.onUsersContentSelected(this);
		} else if (id == R.id.menu_settings) {
			listener.onSettingsSelected(this);
		} else if (id == R.id.menu_rate) {
			listener.onRateSelected(this);
		} else if (id == R.id.menu_get_pro) {
			// Ids not listed here are ignored.
			listener.onMenuPro(this);
		}
	}
}
