/*
 * Loads thumbnails for TattooItems on one background thread fed by a queue of requests. enqueue
 * replaces any pending request for the same item and payload and appends the new one at the tail.
 * The worker takes requests from the head and tries to decode each into a bitmap from the shared
 * thumbnail pool. It falls back to item.loadBitmap when that fails or no pooled bitmap is
 * available, then passes the bitmap to the request's callback. shutdown stops the worker by
 * setting the cancelled flag.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NotAvailableException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThumbnailLoader {

    protected Context context;

    protected BlockingDeque<LoadRequest> queue;

    protected ScheduledExecutorService executor;

    /**
     * Shared between the worker thread and callers of shutdown; AtomicBoolean makes the change
     * visible to the worker.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    protected int maxUsedItems = Integer.MAX_VALUE;

    public ThumbnailLoader(Context context) {
        this.context = context;
        queue = new LinkedBlockingDeque<LoadRequest>();
        executor = Executors.newSingleThreadScheduledExecutor();

        // The worker is a single long-running task started here, so this one thread serves every
        // request in turn.
        executor.submit(new Runnable() {

            // Callbacks run on the worker thread, not the UI thread; with a null callback the
            // bitmap is loaded but delivered nowhere.
            void deliver(TattooItem item, Bitmap bitmap, ThumbnailCallback callback) {
                if (callback != null) {
                    callback.onThumbnailLoaded(item, bitmap);
                }
            }

            @Override
            public void run() {
                while (!cancelled.get()) {
                    LoadRequest request = null;

                    try {
                        // The 500 ms timeout lets the loop recheck cancelled at least twice a
                        // second, even while the queue stays empty.
                        request = queue.poll(500, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        // ignore
                    }

                    if (request == null) {
                        continue;
                    }

                    final TattooItem item = request.source;
                    ThumbnailCallback callback = request.callback;

                    boolean success = false;

                    // The pool comes from MainActivity and may be null, in which case the request
                    // goes straight to the fallback below.
                    BitmapPool pool = MainActivity.getTattooThumbCache();
                    if (pool != null) {
                        // The loader waits while the pool has maxUsedItems or more in use. With
                        // the default Integer.MAX_VALUE it never waits. shutdown ends the wait.
                        while (!cancelled.get() && pool.getUsedItemsCount() >= maxUsedItems) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }

                        // obtainPoolItem may give null, which also leads to the fallback.
                        Bitmap reusableBitmap = pool.obtainPoolItem();
                        if (reusableBitmap != null) {
                            try {
                                // Decodes the item's stream into the reused bitmap, so that same
                                // bitmap object goes to the callback.
                                BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {

                                    @Override
                                    public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
                                        return item.getInputStream(context);
                                    }

                                }, reusableBitmap);

                                deliver(item, reusableBitmap, callback);
                                success = true;
                            } catch (Exception e) {
                                Log.e("TattooChooserPicturesLoader", "loading reusable thumbnail has failed", e);
                                // The pooled bitmap is handed back so it stays in the pool. Any
                                // exception in the try, including one thrown by the callback,
                                // lands here, and the fallback then loads the item again.
                                pool.recyclePoolItem(reusableBitmap);
                            }
                        }

                    }

                    if (!success) { // no pooled bitmap could be used, create a new one
                        // A failure here ends only this request, so later requests are still served.
                        try {
                            deliver(
                                    item,
                                    item.loadBitmap(context),
                                    callback
                            );
                        } catch (Exception e) {
                            Log.e("TattooChooserPicturesLoader", "loading thumbnail has failed", e);
                        }
                    }
                }
            }
        });
    }

    public void enqueue(TattooItem item, ThumbnailCallback callback, Object payload) {
        // Removing first keeps at most one pending request per item and payload, and re-adding at
        // the tail moves a repeated request behind the others.
        removeFromQueue(item, payload);

        queue.addLast(new LoadRequest(item, callback, payload));
    }

    public void clearQueue() {
        queue.clear();
    }

    /**
     * executor.shutdown lets the running worker continue, so it is setting cancelled that ends the
     * loop, after the current request or within about 500 ms.
     */
    public void shutdown() {
        try {
            executor.shutdown();
        } catch (Exception e) {
            // ignore
        }

        cancelled.set(true);
    }

    public void removeFromQueue(TattooItem item, Object payload) {
        // The probe has a null callback because LoadRequest.equals compares only source and key,
        // so any pending request for this item and payload matches.
        queue.remove(new LoadRequest(item, null, payload));
    }

    private class LoadRequest {

        final TattooItem source;
        final ThumbnailCallback callback;
        /**
         * Holds the payload given to enqueue, and takes part in equality together with source.
         */
        final Object key;

        public LoadRequest(TattooItem source, ThumbnailCallback callback, Object key) {
            this.source = source;
            this.callback = callback;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LoadRequest)) {
                return false;
            }
            LoadRequest that = (LoadRequest) o;
            return source.equals(that.source) &&
                    Objects.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, key);
        }
    }

    /**
     * Example: with 20, a request waits while 20 or more pool items are in use and proceeds once
     * the count drops to 19.
     */
    public void setMaxUsedItems(int maxUsedItems) {
        this.maxUsedItems = maxUsedItems;
    }

    public interface ThumbnailCallback {

        void onThumbnailLoaded(TattooItem item, Bitmap bitmap);

    }

}
