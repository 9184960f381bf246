/*
 * A TattooItem backed by a resource id: openStream reads the raw resource bytes, and the overlay
 * text stays null until setOverlay is called.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import java.io.InputStream;

/**
 * A picture from a drawable resource, such as the create-tattoo item, whose label (overlay) is
 * drawn over its thumbnail.
 */
public class ResourcePicture extends TattooItem {

	private int resourceId;
	private String overlay;

	public ResourcePicture(int resourceId, String name, boolean isFree, int weight, boolean isColor, boolean isNew) {
		super(name, isFree, weight, isColor, isNew);
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setOverlay(String overlay) {
		this.overlay = overlay;
	}

	@Override
	public String getOverlay() {
		return overlay;
	}

	/**
	 * Always true for this type.
	 */
	public boolean isToggleable() {
		return true;
	}

	@Override
	public InputStream openStream(Context context) {
		// Each call opens a new stream that the caller must close; an invalid id throws
		// Resources.NotFoundException.
		return context.getResources().openRawResource(resourceId);
	}
}
