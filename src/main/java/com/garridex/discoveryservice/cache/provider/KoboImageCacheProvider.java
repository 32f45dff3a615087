/*
 * Serves cached images to other components through a read-only content provider query. The first
 * selection argument picks the mode, the selection holds the image URL, and the optional
 * projection carries size strings. The result is a one-column cursor holding either the cached
 * image's URI or its PNG bytes. The URI mode goes through an ImageCacheLRU built lazily and kept
 * in a static field shared by every caller of getImageCache, while the bitmap mode asks
 * KoboImageCache for its instance. Writes of any kind are rejected.
 */
package com.garridex.discoveryservice.cache.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.garridex.cache.api.KoboImageCache;
import com.garridex.cache.types.ImageCacheLRU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KoboImageCacheProvider extends ContentProvider {

    public static final Uri BASE_URI = Uri.parse("content://com.garridex.cache.KoboImageCacheProvider");
    /**
     * Created on first use by getImageCache and then reused by every later query; stays null while
     * construction keeps failing.
     */
    private static ImageCacheLRU lru;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // No setup here: the cache is built lazily on the first URI-mode query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Both modes return this single column, whether it holds a URI, a Base64 string or raw
        // bytes.
        String[] columns = {"ImageBitmap"};
        // Only the first selection argument is read, so it must be present; a mode other than
        // these two returns null rather than an empty cursor.
        if (selectionArgs[0].contentEquals("selectBitmap")) {
            return getBitmapFromURL(projection, selection, columns);
        } else if (selectionArgs[0].contentEquals("selectURI")) {
            return getURIFromURL(projection, selection, columns);
        }
        return null;
    }

    private Cursor getURIFromURL(String[] projection, String selection, String[] columns) {
        MatrixCursor matrix = new MatrixCursor(columns);
        try {
            Uri image = null;
            if (projection == null) {
                image = getImageCache(getContext()).getImageUri(Uri.parse(selection), 0, 0);
            } else {
                // projection[0] is the width and projection[1] the height, parsed as decimal
                // strings, so {"120","180"} asks for 120 by 180; a null projection passes 0 by 0.
                int width = Integer.parseInt(projection[0]);
                int height = Integer.parseInt(projection[1]);
                image = getImageCache(getContext()).getImageUri(Uri.parse(selection), width, height);
            }
            // A cache miss, or an IOException, leaves the cursor with no rows.
            if (image != null) {
                matrix.newRow()
                        .add(image);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return matrix;
    }

    private Cursor getBitmapFromURL(String[] projection, String selection, String[] columns) {
        KoboImageCache imageCache = KoboImageCache.getInstance(getContext(), 0);
        MatrixCursor matrix = new MatrixCursor(columns);
        try {
            Bitmap bitmap = null;
            if (projection == null) {
                bitmap = imageCache.getImage(getContext(), Uri.parse(selection), 0, 0);
            } else {
                // Only the height is used here; projection[0] is ignored, so {"120","180"} scales
                // to height 180.
                int height = Integer.parseInt(projection[1]);
                bitmap = imageCache.getImageScaledToHeight(getContext(), Uri.parse(selection), height);
            }
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] bitmapdata = stream.toByteArray();
                // Below API 15 the bytes go into the row as a Base64 string, otherwise as a byte
                // array, so a reader must decode according to the platform version.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    String value =  Base64.encodeToString(bitmapdata, Base64.DEFAULT);
                    matrix.newRow()
                            .add(value);
                } else {
                    matrix.newRow()
                            .add(bitmapdata);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return matrix;
    }

    /**
     * Synchronized so concurrent first calls build one instance. If the constructor throws
     * IOException this returns null, and the next call tries again.
     */
    public static synchronized ImageCacheLRU getImageCache(Context ctx) {
        if (lru == null) {
            try {
                lru = new ImageCacheLRU(ctx);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return lru;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
