/*
 * Holds one library item's data: its path, flags, order, title, index, tags, links to a parent and
 * a child item, and an optional bitmap with an ownership flag. Subclasses supply openStream to
 * read the content, and createTask hands the item to a TattooLoadTask.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.mobile.bizo.common.NotAvailableException;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public abstract class TattooItem extends BitmapCacheConfig {
	private String path;
	private int order;
	private String title;
	private Bitmap bitmap;
	private boolean enabled;
	private TattooItem parent;
	private boolean internal;
	private boolean persistent;
	private int index;
	/**
	 * Tells releaseBitmap whether it may recycle the bitmap or may only drop the reference.
	 */
	private boolean ownsBitmap;
	private String fileName;
	private TattooItem child;
	
	private Set<String> tags = new HashSet<String>();
	
	public TattooItem(String path, boolean enabled, int index, boolean internal) { this(path, enabled, index, internal, false); }
	public TattooItem(String path, boolean enabled, int index, boolean internal, boolean persistent) { 
		this.path = path;
		this.enabled = enabled;
		this.index = index;
		this.internal = internal;
		this.persistent = persistent;
	}

	public InputStream getInputStream(Context context) throws NotAvailableException { return (openStream(context)); }
	
	@Override
	public boolean isEnabled() { return enabled; }

	public abstract InputStream openStream(Context context);

	public boolean isInternal() { return internal; }
	
	public boolean isPersistent() { return persistent; }
	
	/**
	 * A bitmap recycled elsewhere, such as a shared one, counts as unavailable even though the
	 * reference is still held.
	 */
	public boolean isBitmapAvailable() { return (bitmap != null && (!bitmap.isRecycled())); }
	
	public boolean ownsBitmap() { return ownsBitmap; }
	
	public void setOrder(int order) { this.order = order; }
	public void setTitle(String title) { this.title = title; }
	public void setParent(TattooItem parent) { this.parent = parent; }
	
	public void setBitmap(Bitmap bitmap, boolean ownsBitmap) {
		this.bitmap = bitmap;
		this.ownsBitmap = ownsBitmap;
	}
	
	public void setChild(TattooItem child) { this.child = child; }
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void releaseBitmap() {
		// Owned bitmaps are recycled; in either case the reference is cleared, so
		// isBitmapAvailable then returns false.
		if(bitmap != null) {
			if(ownsBitmap) {
				bitmap.recycle();
			}
			bitmap = null;
		}
	}
	
	public int getOrder() { return order; }
	public String getPath() { return path; }
	public String getTitle() { return title; }
	public TattooItem getParent() { return parent; }
	public Bitmap getBitmap() { return bitmap; }
	public TattooItem getChild() { return child; }
	public int getIndex() { return index; }
	/**
	 * A negative index means no number: -1 gives an empty string, 3 gives "3".
	 */
	public String getIndexText() { return (index >= 0) ? String.valueOf(index) : ""; }
	public String getFileName() { return fileName; }
	/**
	 * The live set is returned, so callers add and remove tags through it.
	 */
	public Set<String> getTags() { return tags; }
	
	/**
	 * Defaults that subclasses can override.
	 */
	public boolean isAvailable(Context context) { return true; }
	public boolean isReusable() { return true; }

	public TattooLoadTask createTask(Context context) { return new TattooLoadTask(context, this); }
}
