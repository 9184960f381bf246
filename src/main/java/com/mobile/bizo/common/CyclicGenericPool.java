/*
 * tags maps free items, by identity, to the tag they were given back with. The takeFreeItem
 * override clears an item's tag as it leaves the free list, so a taken item is never matched by
 * its old tag.
 */
package com.mobile.bizo.common;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A pool whose items can be given back with a tag (e.g. what a bitmap shows). While such an item
 * stays free it can be taken back by its tag, so its content needn't be made again. Free items are
 * reused in a cycle, oldest recycled first, so tagged ones last as long as the pool allows.
 */
public abstract class CyclicGenericPool<T> extends AllRecyclableGenericPool<T> {

	protected final Map<T, String> tags = new IdentityHashMap<T, String>();

	public CyclicGenericPool(int maxItems) {
		super(maxItems);
	}

	public synchronized void recyclePoolItem(T item, String tag) {
		recyclePoolItem(item);
		// The tag is set only if the base pool actually kept the item as free.
		if (indexOf(freeItems, item) >= 0) {
			tags.put(item, tag);
		}
	}

	@Override
	public synchronized void recyclePoolItem(T item) {
		// An item that wasn't free drops any stale tag; recycling an already free item keeps its
		// tag.
		if (indexOf(freeItems, item) < 0) {
			tags.remove(item);
		}
		super.recyclePoolItem(item);
	}

	/**
	 * The free item last given back with this tag, or null.
	 */
	public synchronized T obtainPoolItemWithTag(String tag) {
		// Searches from the highest index down; a null tag matches nothing.
		for (int i = freeItems.size() - 1; i >= 0; i--) {
			if (tag != null && tag.equals(tags.get(freeItems.get(i)))) {
				return takeFreeItem(i);
			}
		}
		return null;
	}

	@Override
	protected T takeFreeItem(int index) {
		T item = super.takeFreeItem(index);
		tags.remove(item);
		return item;
	}
}
