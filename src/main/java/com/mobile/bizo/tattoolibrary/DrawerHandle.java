/*
 * Adds a tab to the activity's content frame on the same edge as a drawer. The tab's horizontal
 * offset follows the drawer's slide offset, and tapping chosen views inside it toggles the drawer.
 * The handle registers itself as the drawer's listener and passes every event on to one optional
 * outside listener.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A tab on the screen edge beside a drawer. It follows the drawer as it slides, and a tap on one
 * of its views opens or closes the drawer. Drawer events are passed on to the listener set here.
 */
public class DrawerHandle implements DrawerLayout.DrawerListener {
	private final DrawerLayout drawerLayout;
	private final View drawerView;
	private final View handle;
	private final boolean rightSide;
	private DrawerLayout.DrawerListener drawerListener;

	/**
	 * The handle is added to the activity's content view, size.x wide and size.y high, centred
	 * vertically on the drawer's side. Views of the handle with the given ids toggle the drawer.
	 */
	public static DrawerHandle create(View drawerView, int handleLayout, Point size, Integer[] toggleViewIds) {
		// drawerView must be a direct child of a DrawerLayout, or the cast fails.
		DrawerLayout drawerLayout = (DrawerLayout) drawerView.getParent();
		ViewGroup content = (ViewGroup) drawerView.getRootView().findViewById(android.R.id.content);
		// Resolves START and END against the layout direction, so a start drawer sits on the right
		// in right-to-left layouts.
		int gravity = GravityCompat.getAbsoluteGravity(((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity, drawerLayout.getLayoutDirection());
		boolean rightSide = (gravity & Gravity.RIGHT) == Gravity.RIGHT;
		// The parent is passed only to create the right LayoutParams; addView below attaches the
		// handle.
		View handle = LayoutInflater.from(drawerView.getContext()).inflate(handleLayout, content, false);
		// Centred vertically on the drawer's edge, sized in pixels by size.x and size.y.
		content.addView(handle, new FrameLayout.LayoutParams(size.x, size.y, (rightSide ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));
		DrawerHandle drawerHandle = new DrawerHandle(drawerLayout, drawerView, handle, rightSide);
		// Each id must exist in the handle layout, since findViewById's result is used directly.
		for (Integer id : toggleViewIds) handle.findViewById(id).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { drawerHandle.toggle(); } });
		// Registered with addDrawerListener, so other listeners on the layout are kept.
		drawerLayout.addDrawerListener(drawerHandle);
		return drawerHandle; }

	protected DrawerHandle(DrawerLayout drawerLayout, View drawerView, View handle, boolean rightSide) {
		this.drawerLayout = drawerLayout; this.drawerView = drawerView; this.handle = handle; this.rightSide = rightSide; }

	protected void toggle() { if (drawerLayout.isDrawerOpen(drawerView)) drawerLayout.closeDrawer(drawerView); else drawerLayout.openDrawer(drawerView); }

	public void setDrawerListener(DrawerLayout.DrawerListener listener) { this.drawerListener = listener; }

	public void setVisibility(int visibility) { handle.setVisibility(visibility); }

	@Override public void onDrawerSlide(@NonNull View view, float slideOffset) {
		// Example: a 300 px drawer at offset 0.5 moves a left handle 150 px right and a right
		// handle 150 px left, keeping it on the drawer's edge.
		if (view == drawerView) handle.setTranslationX((rightSide ? -1 : 1) * slideOffset * view.getWidth());
		// Events for other drawers still reach the outside listener, but only this drawer moves
		// the handle.
		if (drawerListener != null) drawerListener.onDrawerSlide(view, slideOffset); }
	@Override public void onDrawerOpened(@NonNull View view) { if (drawerListener != null) drawerListener.onDrawerOpened(view); }
	@Override public void onDrawerClosed(@NonNull View view) { if (drawerListener != null) drawerListener.onDrawerClosed(view); }
	@Override public void onDrawerStateChanged(int newState) { if (drawerListener != null) drawerListener.onDrawerStateChanged(newState); }
}
