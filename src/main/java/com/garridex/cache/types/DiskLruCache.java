package com.garridex.cache.types;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.garridex.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores bitmaps as "kobo_"-prefixed files in one directory. An access-ordered index maps hashed
 * keys to file paths. The cache is bounded by entry count (1000) and total bytes.
 */
public class DiskLruCache {

    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String filename) {
            return filename.startsWith("kobo_");
        }
    };

    private int cacheSize = 0;
    private int cacheByteSize = 0;
    private final int maxCacheItemSize = 1000;
    /**
     * Default of 134,217,728 bytes (128 MiB). The constructor always overwrites it.
     */
    private long maxCacheByteSize = 1024 * 1024 * 128;

    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
    private int mCompressQuality = 100;

    /**
     * accessOrder true makes each get move an entry to the end, so iteration starts at the least
     * recently used entry. flushCache depends on this order.
     */
    private final Map<String, String> mLinkedHashMap = Collections.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));

    private final File mCacheDir;

    private DiskLruCache(final File cacheDir, long maxByteSize) {
        mCacheDir = cacheDir;
        maxCacheByteSize = maxByteSize;
        // Files left by an earlier process count toward the limits, eldest in the index.
        for (final File file : cacheDir.listFiles(cacheFileFilter)) {
            put(file.getName().substring("kobo_".length()), file.getAbsolutePath());
        }
    }

    /**
     * Returns null when the directory can't be made, isn't writable, or its usable space isn't
     * above maxByteSize. Callers must handle null.
     */
    public static DiskLruCache openCache(final Context context, final File cacheDir, long maxByteSize) {

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        if (cacheDir.isDirectory() && cacheDir.canWrite() && CacheUtils.getUsableSpace(cacheDir) > maxByteSize) {
            // Create a new cache in cacheDir
            return new DiskLruCache(cacheDir, maxByteSize);
        }

        return null;
    }

    /**
     * Callers pass the raw key; it is hashed here, as in get and getURI. The index is updated only
     * when the bitmap was written successfully; a failed write leaves no file behind.
     */
    public void put(final String key, final Bitmap data) {

        synchronized (mLinkedHashMap) {
            final String cacheKey;
            String localPath = null;
            try {
                cacheKey = Utils.getHashedKey(key);

                localPath = createFilePath(mCacheDir, cacheKey);
                // A key stored again overwrites its file, so its old length leaves the byte count.
                final long oldLength = mLinkedHashMap.containsKey(cacheKey) ? new File(localPath).length() : 0;
                if (writeBitmapToFile(data, localPath)) {
                    cacheByteSize -= oldLength;
                    put(cacheKey, localPath);
                    flushCache();
                } else {
                    new File(localPath).delete();
                }
            } catch (final FileNotFoundException e) {
                Log.e("DiskLruCache", "Error in put: " + e.getMessage());
            } catch (final IOException e) {
                Log.e("DiskLruCache", "Error in put: " + e.getMessage());
            }

        }
    }

    /**
     * cacheSize mirrors the map size, and cacheByteSize adds the written file's length.
     */
    private void put(final String key, final String file) {
        mLinkedHashMap.put(key, file);
        cacheSize = mLinkedHashMap.size();
        cacheByteSize += new File(file).length();
    }

    /**
     * Evicts at most four eldest entries per call, so a cache well over its limits shrinks over
     * several puts.
     */
    private void flushCache() {

        Map.Entry<String, String> eldestEntry;
        File eldestFile;
        long eldestFileSize;
        int count = 0;

        // Flush the cache until we get back down to a reasonable number of entries and bytes used
        while ( (count < 4) && (cacheSize > maxCacheItemSize || cacheByteSize > maxCacheByteSize)) {

            final Iterator<Map.Entry<String, String>> iter = mLinkedHashMap.entrySet().iterator();
            // If there is no next - we can't remove that 
            if ( !iter.hasNext() ) {
                break;

            }
            eldestEntry = iter.next();

            eldestFile = new File(eldestEntry.getValue());
            eldestFileSize = eldestFile.length();
            final String key = eldestEntry.getKey();
            Log.i("DiskLruCache", "Clearing out cache removing key " + key);
            // The entry leaves the index even if the file delete below fails. The byte count drops
            // by the length read before deleting.
            iter.remove();

            boolean fileDeleteResult = eldestFile.delete();
            Log.i("DiskLruCache", "Was File Deletion for Key successfull " + fileDeleteResult);

            cacheSize = mLinkedHashMap.size();
            cacheByteSize -= eldestFileSize;
            count++;
        }

    }

    /**
     * On an index miss, a matching file already in the directory is added to the index. Files that
     * another cache on the same directory wrote after this one opened are found this way.
     */
    public Bitmap get(final String key) {
        synchronized (mLinkedHashMap) {
            final String file = mLinkedHashMap.get(Utils.getHashedKey(key));
            // If not found in the hashMap, try to find it in the cache dir

            if (file != null) {
                // Returns null if the file can no longer be decoded.
                return BitmapFactory.decodeFile(file);
            } else {
                final String existingFile = createFilePath(mCacheDir, 
                        Utils.getHashedKey(key));
                if (new File(existingFile).exists()) {
                    put(Utils.getHashedKey(key), existingFile);
                    return BitmapFactory.decodeFile(existingFile);
                }
            }
        }

        return null;
    }

    public Uri getURI(String key) {
        synchronized (mLinkedHashMap) {
            final String file = mLinkedHashMap.get(Utils.getHashedKey(key));
            // If not found in the hashMap, try to find it in the cache dir

            if (file != null) {
                return Uri.fromFile(new File(file));
            } else {
                final String existingFile = createFilePath(mCacheDir, 
                        Utils.getHashedKey(key));
                if (new File(existingFile).exists()) {
                    put(Utils.getHashedKey(key), existingFile);
                    return Uri.fromFile(new File(existingFile));
                }
            }
        }
        return null;
    }

    public static File getDiskCacheDir(final Context context, final String uniqueName) {
        // Use the external cache dir if available, otherwise the internal cache dir
        final String cachePath = CacheUtils.getExternalCacheDir(context).getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    public static String createFilePath(final File cacheDir, 
            final String key) {
        String newPath = null;

        try {
            // "*" is stripped and the key is URL-encoded so any key becomes a single file name.
            // UTF-8 is always supported, so the catch leaves newPath null only in theory.
            newPath = cacheDir.getAbsolutePath() + File.separator + "kobo_" + URLEncoder.encode(key.replace("*", ""), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Log.e("DiskLruCache", "createFilePath - " + e);
        }

        return newPath;
    }

    /**
     * Returns false when compress fails or throws. An IOException from close propagates. PNG is
     * lossless, so the quality value has no effect.
     */
    private boolean writeBitmapToFile(final Bitmap bitmap, final String filename) throws IOException, FileNotFoundException {
        OutputStream out = null;
        boolean success = false;

        try {
            out = new BufferedOutputStream(new FileOutputStream(filename), 8 * 1024);
            success = bitmap.compress(mCompressFormat, mCompressQuality, out);
        } catch (final Exception e) {
            success = false;
        } finally {
            if (out != null) {
                out.close();
            }
        }

        return success;

    }

}
