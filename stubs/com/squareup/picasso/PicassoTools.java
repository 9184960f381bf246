package com.squareup.picasso;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

/**
 * Stand-in for PicassoTools, a helper kept in Picasso's package that is no part of Picasso and
 * that no registry serves. init sets up the Picasso singleton with a disk cache of maxDiskBytes
 * and a memory cache of memoryFraction of the app's memory class (once per process); clearCache
 * empties a Picasso's memory cache, a field only this package can reach.
 */
public class PicassoTools {

	private static boolean initialized;

	public static synchronized void init(Context context, long maxDiskBytes, float memoryFraction) {
		if (initialized) {
			return;
		}
		Context app = context.getApplicationContext();
		int memoryClass = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		Picasso.setSingletonInstance(new Picasso.Builder(app)
				.downloader(new OkHttp3Downloader(new File(app.getCacheDir(), "picasso-cache"), maxDiskBytes))
				.memoryCache(new LruCache((int) (memoryClass * 1024L * 1024L * memoryFraction)))
				.build());
		initialized = true;
	}

	public static void clearCache(Picasso picasso) {
		picasso.cache.clear();
	}
}
