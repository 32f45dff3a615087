/*
 * Queries the image cache provider. The selection carries the image URL, the first selection
 * argument carries the mode, and the projection carries the requested width and height. In
 * selectBitmap mode the provider returns PNG bytes in column 0, and in selectURI mode it returns a
 * file URI. The tests check scaling, the reuse of cached files without new downloads, null or
 * empty results on failure, and serving images when the cache folder cannot be used.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.garridex.cache.types.DiskLruCache;
import com.garridex.discoveryservice.cache.provider.KoboImageCacheProvider;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ImageProviderTest extends WebServiceTestBase {

    private static final Uri IMAGES = Uri.parse("content://com.garridex.cache.KoboImageCacheProvider");

    private Cursor query(String url, String mode, String... size) {
        // With no size given, the projection is null and the image comes at full size. Otherwise
        // size holds the width and then the height as strings.
        return resolver.query(IMAGES, size.length == 0 ? null : size, url, new String[] {mode}, null);
    }

    private Bitmap bitmap(String url, String... size) {
        try (Cursor cursor = query(url, "selectBitmap", size)) {
            cursor.moveToFirst();
            byte[] png = cursor.getBlob(0);
            // Column 0 holds compressed PNG bytes, which are decoded here into a bitmap.
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        }
    }

    @Test
    public void imagesComeAsPngOrCachedFileAtTheAskedSizeAndDownloadOnce() {
        String url = base + "/images/120x180/book-1.png";
        Bitmap whole = bitmap(url);
        assertEquals(120, whole.getWidth());
        assertEquals(180, whole.getHeight());
        // Width 0 with height 90 keeps the aspect ratio: 120x180 scaled to a height of 90 gives
        // 60x90.
        Bitmap scaled = bitmap(url, "0", "90");
        assertEquals(60, scaled.getWidth());
        assertEquals(90, scaled.getHeight());

        String file;
        // selectURI answers with the path of a cached file that was written at the requested size.
        try (Cursor cursor = query(url, "selectURI", "60", "90")) {
            cursor.moveToFirst();
            file = Uri.parse(cursor.getString(0)).getPath();
        }
        Bitmap cached = BitmapFactory.decodeFile(file);
        assertEquals(60, cached.getWidth());
        assertEquals(90, cached.getHeight());
        String unclamped;
        // Asking for 240x360, twice the source size, still gives a 120-pixel-wide file, so the
        // image is never enlarged.
        try (Cursor cursor = query(url, "selectURI", "240", "360")) {
            cursor.moveToFirst();
            unclamped = Uri.parse(cursor.getString(0)).getPath();
        }
        assertEquals(120, BitmapFactory.decodeFile(unclamped).getWidth());
        // The download count is recorded here so that the repeat requests below can be compared
        // against it.
        int downloads = service.downloads(url);

        // The repeats return the same files and the same scaled bitmap, and they must not trigger
        // another download.
        assertEquals(90, bitmap(url, "0", "90").getHeight());
        try (Cursor cursor = query(url, "selectURI", "60", "90")) {
            cursor.moveToFirst();
            assertEquals(file, Uri.parse(cursor.getString(0)).getPath());
        }
        try (Cursor cursor = query(url, "selectURI", "240", "360")) {
            cursor.moveToFirst();
            assertEquals(unclamped, Uri.parse(cursor.getString(0)).getPath());
        }
        assertEquals(downloads, service.downloads(url));
    }

    @Test
    public void anUnknownModeAnswersNothingAndAFailedImageAnEmptyCursor() {
        // An unknown mode answers with a null cursor rather than an empty one.
        assertNull(query(base + "/images/10x10/a.png", "selectSomething"));
        // A URL that the stub does not serve gives an empty cursor in both modes.
        try (Cursor cursor = query(base + "/missing/a.png", "selectBitmap", "0", "90")) {
            assertEquals(0, cursor.getCount());
        }
        try (Cursor cursor = query(base + "/missing/a.png", "selectURI", "60", "90")) {
            assertEquals(0, cursor.getCount());
        }
        // Failed downloads leave no file in the cache folder.
        assertEquals(0, DiskLruCache.getDiskCacheDir(app, app.getPackageName()).list().length);
        // The private HTTP client field is read to check that no pooled connection is still leased
        // after the failures.
        HttpClient client = ReflectionHelpers.getField(KoboImageCacheProvider.getImageCache(app), "hc");
        assertEquals(0, ((PoolingClientConnectionManager) client.getConnectionManager()).getTotalStats().getLeased());
    }

    @Test
    public void withNoUsableCacheFolderImagesStillComeUncached() throws Exception {
        // A plain file created where the cache folder belongs leaves the disk cache with no folder
        // it can use.
        File folder = DiskLruCache.getDiskCacheDir(app, app.getPackageName());
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        String url = base + "/images/120x180/book-1.png";
        // Bitmaps still come at full and at scaled size, but selectURI has no file to point to and
        // answers with an empty cursor.
        assertEquals(120, bitmap(url).getWidth());
        assertEquals(90, bitmap(url, "0", "90").getHeight());
        try (Cursor cursor = query(url, "selectURI", "60", "90")) {
            assertEquals(0, cursor.getCount());
        }
    }
}
