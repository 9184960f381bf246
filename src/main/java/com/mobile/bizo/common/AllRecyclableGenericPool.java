/*
 * Keeps every object ever created in items and the ones currently free in freeItems, a first-in
 * first-out queue; the number in use is the difference of the two sizes. Objects are told apart by
 * reference, not equals. Every public method locks the pool, so threads can share it.
 */
package com.mobile.bizo.common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of at most maxItems objects, made on demand by createPoolItem. Items come back one by
 * one (recyclePoolItem) or all at once (recycleAllItems). Free items are handed out oldest
 * recycled first.
 */
public abstract class AllRecyclableGenericPool<T> {

	protected final int maxItems;
	protected final List<T> items = new ArrayList<T>();
	protected final LinkedList<T> freeItems = new LinkedList<T>();

	public AllRecyclableGenericPool(int maxItems) {
		this.maxItems = maxItems;
	}

	protected abstract T createPoolItem();

	/**
	 * A free item, or a new one while the pool is below maxItems; null when all are in use.
	 */
	public synchronized T obtainPoolItem() {
		if (!freeItems.isEmpty()) {
			return takeFreeItem(0);
		}
		// Created items count toward maxItems for the pool's whole life; with maxItems 0 nothing
		// is ever handed out.
		if (items.size() >= maxItems) {
			return null;
		}
		T item = createPoolItem();
		// A null from createPoolItem is returned but not counted, so a later call may try to
		// create again.
		if (item != null) {
			items.add(item);
		}
		return item;
	}

	protected T takeFreeItem(int index) {
		return freeItems.remove(index);
	}

	/**
	 * Gives an item back. Objects that didn't come from this pool, or are free already, are
	 * ignored.
	 */
	public synchronized void recyclePoolItem(T item) {
		// Example: an item obtained and then recycled twice is queued once, because the second
		// call finds it free already.
		if (indexOf(items, item) >= 0 && indexOf(freeItems, item) < 0) {
			freeItems.addLast(item);
		}
	}

	public synchronized void recycleAllItems() {
		// Items that are free already fail the check in recyclePoolItem, so the queue still holds
		// each item once.
		for (T item : items) {
			recyclePoolItem(item);
		}
	}

	public synchronized int getUsedItemsCount() {
		// Example: 5 items created and 2 of them free gives 3 in use.
		return items.size() - freeItems.size();
	}

	protected static int indexOf(List<?> list, Object item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == item) {
				return i;
			}
		}
		return -1;
	}
}
