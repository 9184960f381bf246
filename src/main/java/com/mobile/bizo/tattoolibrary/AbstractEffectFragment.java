/*
 * Turns the fragment lifecycle into editor hooks. onViewCreated calls initAds, and onResume and
 * onPause report visibility as true and false. Every hook defaults to doing nothing, or to
 * returning false or true, so a subclass overrides only what it needs. Only refreshAfterRotate and
 * onExitRequested must be written.
 */
package com.mobile.bizo.tattoolibrary;

import android.os.Bundle;
import android.view.View;

import com.mobile.bizo.undobar.UndoBarController;

/**
 * Base of the editor screens, the advanced and the simple one. MainActivity drives the open editor
 * through it, and the editors fill in the hooks.
 */
public abstract class AbstractEffectFragment extends AdBaseFragment {

	@Override public void onViewCreated(View view, Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); initAds(); }
	@Override public void onResume() { super.onResume(); onVisibilityChanged(true); }
	/**
	 * Invisibility is reported before super.onPause, while the fragment is still fully resumed.
	 */
	@Override public void onPause() { onVisibilityChanged(false); super.onPause(); }

	/**
	 * Runs once the editor's views exist.
	 */
	protected void initAds() { }
	protected void onVisibilityChanged(boolean visible) { }
	/**
	 * Shows the given tutorial part.
	 */
	protected void onTutorialPart(TutorialManager.TutorialPart part) { }
	protected boolean isTutorialDue() { return false; }
	/**
	 * Called with each undo bar as it is shown.
	 */
	protected void styleUndoBar(UndoBarController.UndoBar bar) { }
	/**
	 * By default multi-touch stays enabled and an options drawer is present.
	 */
	public boolean isMultiTouchDisabled() { return false; }
	public boolean hasOptionsDrawer() { return true; }
	/**
	 * Shows the activity's current photo again, after it was loaded anew.
	 */
	public void reloadPhoto() { refreshAfterRotate(); }
	public abstract void refreshAfterRotate();
	public abstract void onExitRequested();
}
