package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import java.io.InputStream;

/**
 * A picture from a drawable resource, such as the create-tattoo item, whose label (iconPath) is
 * drawn over its thumbnail.
 */
public class ResourcePicture extends TattooItem {

	private int resourceId;
	private String iconPath;

	public ResourcePicture(int resourceId, String name, boolean isFree, int weight, boolean isColor, boolean isNew) {
		super(name, isFree, weight, isColor, isNew);
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	@Override
	public String getOverlay() {
		return iconPath;
	}

	public boolean isToggleable() {
		return true;
	}

	@Override
	public InputStream openStream(Context context) {
		return context.getResources().openRawResource(resourceId);
	}
}
