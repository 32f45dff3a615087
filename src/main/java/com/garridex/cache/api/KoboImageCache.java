/*
 * Serves bitmaps from an in-memory LRU first, then falls back to an ImageCacheLRU that reads a
 * disk cache or downloads. Whatever the lower layer returns goes into memory, so later calls skip
 * disk and network. Every cache is held in a static field inside a singleton, so the size passed
 * to the first getInstance call fixes memory sizing and later sizes are ignored. Memory keys are
 * the hashed URI string followed by the requested width and height digits, or the height alone,
 * which is how ImageCacheLRU builds its disk keys.
 */
package com.garridex.cache.api;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.garridex.cache.types.ImageCacheLRU;
import com.garridex.util.Utils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class KoboImageCache {
    
    public static String contentProviderURIString = "com.garridex.cache.KoboImageCacheProvider";
    public static Uri CONTENT_PROVIDER_AUTHORITY = Uri.parse("content://"+contentProviderURIString);
    
    
    private static KoboImageCache instance = null;
    
    private static ImageCacheLRU diskBasedLRUCache = null;
    
    private static LruCache<String, Bitmap> inMemoryLRUCache;
    private static LruCache<String, Uri> inMemoryUriCache;
    
    public static synchronized KoboImageCache getInstance(Context cx,int localMemoryCacheSize) {
        if (instance == null) {
            instance = new KoboImageCache(cx,localMemoryCacheSize);
        }
        return instance;
    }
    
    private KoboImageCache(Context cx,int localMemoryCacheSize) {
        try {
            initLocalDiskCache(cx);
        } catch (IOException e) {
            // getImage and getImageScaledToHeight try again on their next call.
            e.printStackTrace();
        }
        // Zero selects byte-based sizing at half the app's memory class. For example, memClass 64
        // gives 1024*1024*64/2 = 33,554,432 bytes, and each bitmap counts row bytes times height.
        if ( localMemoryCacheSize == 0 ) {
         // Get memory class of this device, exceeding this amount will throw an
            // OutOfMemory exception.
            final int memClass = ((ActivityManager) cx
                    .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            final int cacheSize = 1024 * 1024 * memClass / 2;
            inMemoryLRUCache = new LruCache<String,Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        } else {
            // No sizeOf override here, so LruCache counts each bitmap as 1 and the argument is an
            // entry count, not bytes.
            inMemoryLRUCache = new LruCache<String,Bitmap>(localMemoryCacheSize);
        }
            // LruCache's default entry size of 1 makes this a limit of 100 URIs.
            inMemoryUriCache = new LruCache<String,Uri>(100);
            
    }
    
    private void initLocalDiskCache(Context cx) throws IOException {
        diskBasedLRUCache = new ImageCacheLRU(cx);
    }

	public Bitmap getImage(Context cx,Uri uri, int width, int height)
			throws ClientProtocolException, IOException {
		
		// For a 200x300 request the key is the hash followed by "200300".
		Bitmap bmp = inMemoryLRUCache.get(Utils.getHashedKey(uri.toString())+width+height);
		if (bmp == null) {
			// The disk layer is created lazily when the constructor's attempt threw. An
			// IOException raised now propagates to the caller.
			if (diskBasedLRUCache == null) {
				initLocalDiskCache(cx);
			}
			bmp = diskBasedLRUCache.getImage(uri, width, height);
			if (bmp != null) {
				inMemoryLRUCache.put(Utils.getHashedKey(uri.toString())+width+height, bmp);
			}else {
				// A null from the disk layer, such as after a failed download, is not stored, so
				// the next call tries again.
				Log.d("KoboImageCache", "Cannot find "+uri.toString());
			}
		} 

		return bmp;
	}

	public Bitmap getImageScaledToHeight(Context cx, Uri uri,
			int height) throws IOException {
		
		// Height-only keys share the same memory cache as width-and-height keys.
		Bitmap bmp = inMemoryLRUCache.get(Utils.getHashedKey(uri.toString())+height);
		if (bmp == null) {
			if (diskBasedLRUCache == null) {
				initLocalDiskCache(cx);
			}
			bmp = diskBasedLRUCache.getImageScaledToHeight(uri, height);
			if (bmp != null) {
				inMemoryLRUCache.put(Utils.getHashedKey(uri.toString())+height, bmp);
			}
		} 

		return bmp;
	}

}
