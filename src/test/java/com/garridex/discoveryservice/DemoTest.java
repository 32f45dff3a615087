/*
 * Copies the demo set to the device's fixed external path and links the device's image cache path
 * to the app's disk cache folder. The demo URI is then inserted twice. Outside demo mode nothing
 * is stored. In demo mode under a French locale, the English set is stored as cold start items,
 * minus the item whose picture was removed, and one new-items broadcast is sent.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.Settings;

import com.garridex.cache.types.DiskLruCache;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.providers.LiveContentRepository;
import com.garridex.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class DemoTest extends DeviceTestBase {

    /** The device keeps the demo set on external storage, its image cache folder under Android/data. */
    private void placeDemoData() throws Exception {
        // The demo root and the image cache path are fixed device paths, so the files are placed
        // there and not in the app's own folders.
        Utils.copyDirectory(new File("stubs/demo_discovery"), new File(LiveContentRepository.DISCOVERY_DEMO_ROOT_PATH));
        File cacheDir = DiskLruCache.getDiskCacheDir(app, app.getPackageName());
        cacheDir.mkdirs();
        File deviceCacheDir = new File(LiveContentRepository.IMAGE_CACHE_DIR_PATH);
        deviceCacheDir.getParentFile().mkdirs();
        // This removes a link left by an earlier run, because Files.createSymbolicLink fails when
        // the path already exists.
        Files.deleteIfExists(deviceCacheDir.toPath());
        // After linking, anything under the fixed cache path is stored in the folder that the disk
        // cache uses.
        Files.createSymbolicLink(deviceCacheDir.toPath(), cacheDir.toPath());
    }

    @Test
    public void demoInsertStoresTheDemoSetAsColdStartOnlyInDemoMode() throws Exception {
        placeDemoData();
        // the album's picture is missing, so that item is not stored
        Files.delete(new File(String.format(LiveContentRepository.IMAGE_CACHE_DEMO_PATH, "en"),
                "kobo_91a795eb46d6c48cbfec8e0d593f4c3c").toPath());
        resolver.insert(uri("demo"), new ContentValues());
        // Demo mode is off by default, so this first insert stores no cold start rows.
        assertEquals(0, SQLiteDatastore.getInstance(app).getColdStartDiscoveryCursor().getCount());

        // This turns on the system setting that the provider checks for demo mode.
        Settings.System.putInt(resolver, Utils.DEMO_MODE_SETTING, 1);
        Locale locale = Locale.getDefault();
        // no French demo set: the English one is used
        Locale.setDefault(Locale.FRENCH);
        try {
            resolver.insert(uri("demo"), new ContentValues());
        } finally {
            Locale.setDefault(locale);
        }
        // Work posted to the main looper runs here, before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Map<String, String>> items = rows("discovery");
        assertEquals(2, items.size());
        Map<String, String> book = items.get(0);
        assertEquals("demo-book-1", book.get("id"));
        assertEquals("1", book.get("is_cold_start"));
        assertEquals("113", book.get("image_width"));
        assertEquals("75", book.get("partner_thumbnail_width"));
        // the web site's .ico is its partner badge, and it shows the built-in default website icon
        Map<String, String> site = items.get(1);
        assertEquals("demo-site-1", site.get("id"));
        assertEquals("170", site.get("image_width"));
        assertEquals("50", site.get("partner_thumbnail_width"));
        assertEquals(1, broadcasts("com.garridex.discovery.new_items_available"));
    }
}
