/*
 * Sends the launcher's refresh broadcast for one tapestry. Nothing may be stored until the main
 * looper passes the 180000 ms delay. After that, the tapestry's items and their originated ids are
 * stored, the item whose image fails is skipped, and one new-items broadcast goes out.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.discoveryservice.receivers.DiscoveryReceiver;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LauncherRefreshTest extends WebServiceTestBase {

    @Test
    public void launcherRefreshStoresTheTapestrysItemsAfterTheInterval() {
        prefs().edit().putString("CURRENT_TAPESTRY", "tapestry-1").commit();
        // The intent names the receiver's component, so only that receiver gets it. Both extras
        // mark it as a launcher refresh for tapestry-1.
        Intent refresh = new Intent().setComponent(new ComponentName(app, DiscoveryReceiver.class));
        refresh.putExtra("FROM_LAUNCHER", "FROM_LAUNCHER");
        refresh.putExtra("TAPESTRY_ID", "tapestry-1");
        app.sendBroadcast(refresh);
        runStartedServices();
        // Right after the service runs, the tapestry still has no rows.
        assertEquals(0, SQLiteDatastore.getInstance(app).getTapestryDiscoveryCursor("tapestry-1").getCount());
        // Advancing the clock by 180000 ms lets the delayed refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180000));

        List<Map<String, String>> items = rows("discovery/tapestry-1");
        assertEquals(2, items.size());
        // book-1 comes first, with its image height and both of its originated ids stored.
        assertEquals("book-1", items.get(0).get("id"));
        assertEquals("170", items.get(0).get("image_height"));
        assertEquals(2, rows("originated_tapestry_id/book-1").size());
        // video-1's image does not load, so it is not stored
        assertEquals(0, rows("discovery_item/video-1").size());
        assertEquals(1, broadcasts("com.garridex.discovery.new_items_available"));
    }
}
