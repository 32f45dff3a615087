/*
 * Checks that the disk cache evicts its least recently used entry once a byte limit is passed, and
 * that a second cache opened on the same folder finds the files the first one left there.
 */
package com.garridex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.garridex.cache.types.DiskLruCache;
import com.garridex.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void eldestEntryIsEvictedPastTheByteLimitAndFilesOutliveTheProcess() {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "images");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        square(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png);
        // This is the size of one compressed red 20x20 PNG, N. The three bitmaps are identical, so
        // each file is N bytes, and a limit of 2N + N/2 holds two files but not three.
        long oneFile = png.size();
        DiskLruCache cache = DiskLruCache.openCache(app, dir, 2 * oneFile + oneFile / 2);

        cache.put("a", square(Color.RED));
        cache.put("b", square(Color.RED));
        // Reading "a" makes it more recent than "b", so "b" is the eldest entry and is the one
        // evicted when "c" pushes the total past the limit.
        assertNotNull(cache.get("a"));
        cache.put("c", square(Color.RED));

        assertNull(cache.get("b"));
        // Only the two surviving entries remain as files in the folder.
        assertEquals(2, dir.list().length);
        // A second cache on the same folder plays the next process: it returns "a" without any
        // put, and maps "c" to the path built from the hashed key.
        DiskLruCache nextProcess = DiskLruCache.openCache(app, dir, 2 * oneFile + oneFile / 2);
        assertEquals(20, nextProcess.get("a").getWidth());
        assertEquals(DiskLruCache.createFilePath(dir, Utils.getHashedKey("c")),
                nextProcess.getURI("c").getPath());
    }
}
