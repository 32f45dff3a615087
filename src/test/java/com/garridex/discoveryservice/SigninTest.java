/*
 * Sends the reader-login broadcast to a device that has leftover events and stored items. The
 * leftover discovery and tapestry events must be pushed first. After that the events, discovery
 * items and preferences are cleared, and the app configures, signs in and fetches cold-start items
 * and partners again.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.garridex.content.TapestryEvent;
import com.garridex.discoveryservice.providers.SQLiteDatastore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SigninTest extends WebServiceTestBase {

    @Test
    public void signinPushesLeftoversClearsEverythingAndFetchesAgain() {
        SQLiteDatastore datastore = SQLiteDatastore.getInstance(app);
        ContentValues launched = new ContentValues();
        launched.put("discovery_item_id", "book-1");
        launched.put("event_type", 3);
        datastore.insertDiscoveryEventItem(launched);
        TapestryEvent created = new TapestryEvent();
        created.setEventType(1);
        created.setTapestryType(4);
        created.setId("node-1");
        datastore.insertTapestryEventItem(created);
        // A stored item and an expiry preference for tapestry-1 give the clearing step something
        // to remove, which the later assertions check for.
        insertItem("book-old", "tapestry-1", 1, false);
        // A tapestry sequence id of 0 makes the leftover tapestry event go out as #1, the number
        // the service accepts for a user with no earlier events.
        prefs().edit().putLong("tapestry-1", 5L).putInt("TapestryEventSequenceId", 0).commit();

        app.sendBroadcast(new Intent("com.kobobooks.android.ACTION_READER_LOGIN"));
        runStartedServices();

        // Both queues must be pushed before they are cleared, each as a single event numbered 1.
        assertEquals(Arrays.asList("DiscoveryLaunchedEvent#1"), service.events("DiscoveryService", USER_ID));
        assertEquals(Arrays.asList("TapestryCreatedEvent#1"), service.events("TapestryService", USER_ID));
        assertEquals(0, datastore.getDiscoveryEvents().size());
        assertEquals(0, datastore.getTapestryEvents().size());
        assertEquals(0, rows("discovery_item/book-old").size());
        assertTrue(!prefs().contains("tapestry-1") && !prefs().contains("TapestryEventSequenceId"));
        // the configuration is asked again after the preferences are cleared, and the token again after it is dropped
        assertEquals(2, service.configurationRequests());
        assertEquals(2, service.authentications());
        assertEquals(base, prefs().getString("SocialDiscoveryURL", null));
        assertTrue(prefs().getBoolean("ConfigurationSet", false));
        assertTrue(prefs().getLong("LAST_PARTNER", 0) > 0 && prefs().getLong("LAST_COLD_START", 0) > 0);

        // These rows come from the ColdStart section of the catalog file, served by
        // GetColdStartsItems in catalog order.
        List<Map<String, String>> coldStart = rows("discovery");
        assertEquals(3, coldStart.size());
        assertEquals("cold-book-1", coldStart.get(0).get("id"));
        assertEquals("1", coldStart.get(0).get("is_cold_start"));
        assertEquals("170", coldStart.get(0).get("image_height"));
        // Book Corner's 48x32 badge is scaled to a height of 50
        assertEquals("50", coldStart.get(0).get("partner_thumbnail_height"));
        // The width follows from the same scaling as the height: 48 × 50 / 32 = 75.
        assertEquals("75", coldStart.get(0).get("partner_thumbnail_width"));
    }
}
