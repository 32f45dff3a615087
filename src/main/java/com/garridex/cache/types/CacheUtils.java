package com.garridex.cache.types;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;

import java.io.File;

public class CacheUtils {

	private CacheUtils() {
	}

	/**
	 * Any active network counts, connected or not. Only a missing NetworkInfo gives false.
	 */
	public static boolean isNetworkAvailable(ConnectivityManager cm) {
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null;
	}

	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 * 
	 * @param context
	 *            The context to use
	 * @return The cache dir
	 */
	@SuppressLint("NewApi")
	public static File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir()) {
			final File cacheFile = context.getExternalCacheDir();
			// getExternalCacheDir returns null when external storage is not available, so the
			// internal cache dir is used instead.
			if ( cacheFile != null ) {
				return cacheFile;
			}
		} 
			return context.getCacheDir();
		
	}
	
	@SuppressLint("NewApi")
	public static long getUsableSpace(File path) {
		// File.getUsableSpace only exists from Gingerbread on. Older platforms fall back to
		// StatFs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return path.getUsableSpace();
		}
		final StatFs stats = new StatFs(path.getPath());
		// Both factors are widened before multiplying so large volumes don't overflow int. For
		// example, 4096-byte blocks × 1,000,000 blocks = 4,096,000,000, above int's maximum.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/**
	 * Check if the platform provides Context.getExternalCacheDir().
	 * 
	 * @return True if running on Froyo or later, false otherwise.
	 */
	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
}
