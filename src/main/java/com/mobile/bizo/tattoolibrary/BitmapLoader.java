/*
 * Decodes bitmaps from content URIs, files, input streams and assets on one background thread and
 * hands them to a BitmapLoadListener. Each decode first checks a private BitmapCache. It then
 * reads only the image bounds, asks the SampleSizeStrategy for a subsampling factor, decodes again
 * with that factor, and caches any bitmap produced. The load methods only queue work; the listener
 * decides whether each load still runs and receives the result or error on the worker thread.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.config.OmidUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {

    protected Context context;

    /**
     * Owned by this loader and sized by the constructor; clearCache empties it.
     */
    protected BitmapCache cache;

    protected SampleSizeStrategy sampleSizeStrategy;

    /**
     * A single thread runs queued loads one at a time in submission order, so decodes never
     * overlap.
     */
    protected ExecutorService executor;

    public BitmapLoader(Context context, int cacheSize) {
        this.context = context;
        cache = new BitmapCache(cacheSize);
        executor = Executors.newSingleThreadExecutor();
        // Sample size 1 decodes at full resolution until another strategy is set.
        setSampleSize(1);
    }

    public void clearCache() {
        cache.evictAll();
    }

    protected Bitmap decodeUri(Uri uri, Object key) throws IOException {
        // URI loads are cached under the Uri itself.
        Bitmap result = getCached(uri);

        if (result == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
            // memory is allocated.
            options.inJustDecodeBounds = true;

            InputStream stream = null;

            try {
                stream = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                try {

                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            // decode "cut" of bitmap
            options.inSampleSize = sampleSizeStrategy.getSampleSize(options.outWidth, options.outHeight);

            // With a sample size of 2, a 4000 x 3000 image decodes to 2000 x 1500, a quarter of
            // the pixels.
            options.inJustDecodeBounds = false;

            // The first stream was closed after the bounds pass, so a fresh one is opened for the
            // real decode.
            try {
                stream = context.getContentResolver().openInputStream(uri);
                // BitmapFactory returns null instead of throwing when the data cannot be decoded.
                result = BitmapFactory.decodeStream(stream, null, options);
            } finally {
                try {

                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            cacheBitmap(uri, result);
        }

        return result;
    }

    protected Bitmap decodeFile(File file, Object key) throws IOException {
        // File loads are cached under the File, and File.equals compares paths, so the same path
        // hits the same entry.
        Bitmap result = getCached(file);
        if (result == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // No stream needs closing here, because BitmapFactory opens and reads the file path
            // itself.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // decode "cut" of bitmap
            options.inSampleSize = sampleSizeStrategy.getSampleSize(options.outWidth, options.outHeight);

            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            cacheBitmap(file, result);
        }
        return result;
    }

    protected Bitmap decodeStream(InputStream stream, Object key, Object payload) throws IOException {
        // Stream loads use the caller's key for the cache, since a stream has no identity of its
        // own.
        Bitmap result = getCached(key);

        if (result == null) {
            // The stream can be read only once, so both passes decode the bytes read from it.
            byte[] data = OmidUtils.readBytes(stream);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // decode "cut" of bitmap
            options.inSampleSize = sampleSizeStrategy.getSampleSize(options.outWidth, options.outHeight);

            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            cacheBitmap(key, result);
        }

        return result;
    }

    protected Bitmap decodeAsset(String assetName, Object key) throws IOException {
        // Assets are cached under their path string, so an asset and a stream load whose key has
        // the same text share one entry.
        Bitmap result = getCached(assetName);

        if (result == null) {
            // The bounds pass consumes the stream, so the second pass opens the asset again.
            InputStream stream = context.getAssets().open(assetName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            try {
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                // Closed in finally, so a failed bounds pass still releases the asset stream.
                stream.close();
            }

            // decode "cut" of bitmap
            options.inSampleSize = sampleSizeStrategy.getSampleSize(options.outWidth, options.outHeight);

            options.inJustDecodeBounds = false;
            stream = context.getAssets().open(assetName);
            try {
                result = BitmapFactory.decodeStream(stream, null, options);
            } finally {
                stream.close();
            }
            cacheBitmap(assetName, result);
        }

        return result;
    }

    public Bitmap getCached(Object key) {
        return cache.get(key);
    }

    public void loadUri(Uri uri, BitmapLoadListener listener) {
        loadUriKeyed(uri, null, listener);
    }

    public void loadUriKeyed(final Uri uri, final Object key, final BitmapLoadListener listener) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                // shouldLoad is asked on the worker thread just before decoding, so a listener can
                // skip loads that became stale while queued.
                if (listener.shouldLoad(uri)) {
                    try {
                        Bitmap result = decodeUri(uri, key);
                        // A failed decode yields null here and still goes to onLoaded; only an
                        // IOException reaches onError.
                        listener.onLoaded(uri, result);
                    } catch (IOException e) {
                        listener.onError(uri, e);
                    }
                }
            }

        });
    }

    public void loadFile(File file, BitmapLoadListener listener) {
        loadFileKeyed(file, null, listener);
    }

    public void loadFileKeyed(final File file, final Object key, final BitmapLoadListener listener) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                if (listener.shouldLoad(file)) {
                    Bitmap bitmap = null;
                    IOException exception = null;
                    try {
                        bitmap = decodeFile(file, key);
                    } catch (IOException e) {
                        exception = e;
                    }
                    // Unlike the other loaders, a null bitmap goes to onError, with a null
                    // exception when decoding failed without throwing.
                    if (bitmap != null) {
                        listener.onLoaded(file, bitmap);
                    } else {
                        listener.onError(file, exception);
                    }
                }
            }

        });
    }

    public void loadStream(InputStream stream, String key, BitmapLoadListener listener) {
        loadStreamKeyed(stream, key, null, listener);
    }

    public void loadStreamKeyed(final InputStream stream, final String key, final Object payload, final BitmapLoadListener listener) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                // The cache lookup uses key, so a cached hit returns without reading the stream at
                // all.
                if (listener.shouldLoad(key)) {
                    try {
                        Bitmap result = decodeStream(stream, key, payload);
                        listener.onLoaded(key, result);
                    } catch (IOException e) {
                        listener.onError(key, e);
                    }
                }
            }

        });
    }

    public void loadAsset(String assetPath, BitmapLoadListener listener) {
        loadAssetKeyed(assetPath, null, listener);
    }

    public void loadAssetKeyed(final String assetPath, final Object key, final BitmapLoadListener listener) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                if (listener.shouldLoad(assetPath)) {
                    try {
                        Bitmap result = decodeAsset(assetPath, key);
                        listener.onLoaded(assetPath, result);
                    } catch (IOException e) {
                        listener.onError(assetPath, e);
                    }
                }
            }

        });
    }

    protected void cacheBitmap(Object key, Bitmap bitmap) {
        // A failed decode gives null, which the cache does not take.
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void setSampleSizeStrategy(SampleSizeStrategy strategy) {
        // Affects decodes that start after the change; bitmaps already cached keep the size they
        // were decoded at.
        sampleSizeStrategy = strategy;
    }

    public void setSampleSize(int sampleSize) {
        sampleSizeStrategy = new FixedSampleSize(sampleSize);
    }

    /**
     * Empty hooks that subclasses can override.
     */
    public void onBitmapReleased(Bitmap bitmap) {
    }

    public void onLoadStarted() {
    }

    public interface BitmapLoadListener {

        /**
         * Called on the worker thread before the decode; returning false drops the request with no
         * callback.
         */
        boolean shouldLoad(Object key);

        void onLoaded(Object key, Bitmap result);

        void onError(Object key, Exception exception);

    }

    /**
     * Strategy that ignores the image size and returns the same factor for every image.
     */
    private static class FixedSampleSize implements SampleSizeStrategy {

        public final int sampleSize;

        public FixedSampleSize(int sampleSize) {
            this.sampleSize = sampleSize;
        }

        @Override
        public int getSampleSize(int width, int height) {
            return sampleSize;
        }

    }

    public interface SampleSizeStrategy {

        int getSampleSize(int width, int height);

    }

}
