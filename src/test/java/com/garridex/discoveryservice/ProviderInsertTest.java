/*
 * Inserts tapestry events through the provider and checks what each insert removes. Depending on
 * the event, it can drop the preference keyed by the event id, the items whose only originated id
 * matches, or the item with that id. A new-items broadcast follows only when items were deleted.
 * Every insert is also logged as a tapestry event, except in demo mode, where event inserts of all
 * kinds are ignored.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.garridex.content.OriginatedTapestryId;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.util.Utils;

import org.junit.Test;

public class ProviderInsertTest extends DeviceTestBase {

    private ContentValues tapestryEvent(String id, int eventType, int tapestryType) {
        ContentValues event = new ContentValues();
        event.put("id", id);
        event.put("event_type", eventType);
        event.put("tapestry_type", tapestryType);
        return event;
    }

    /**
     * Links an item to a tapestry id through one originated-id row.
     */
    private void link(String itemId, String tapestryId) {
        resolver.insert(uri("originated_tapestry_id"), SQLiteDatastore.toContentValue(new OriginatedTapestryId(itemId, tapestryId)));
    }

    @Test
    public void tapestryEventsDropThePreferenceTheItemsOfATapestryOrTheItemItself() {
        SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
        prefs.edit().putLong("tapestry-A", 123L).commit();
        insertItem("book-1", "tapestry-1", 1, false);
        insertItem("book-2", "tapestry-1", 2, false);
        insertItem("book-3", "tapestry-1", 3, false);
        link("book-1", "node-7");
        link("book-2", "node-7");
        link("book-2", "node-9");

        // The event for tapestry-A drops the preference stored under that id. No item changes, so
        // no broadcast is sent.
        resolver.insert(uri("tapestry"), tapestryEvent("tapestry-A", 2, 1));
        assertFalse(prefs.contains("tapestry-A"));
        assertEquals(0, broadcasts("com.garridex.discovery.new_items_available"));

        // For node-7, book-1 is deleted because node-7 was its only link. book-2 stays because
        // node-9 still links it, and it loses only its node-7 row.
        resolver.insert(uri("tapestry"), tapestryEvent("node-7", 3, 2));
        assertEquals(0, rows("discovery_item/book-1").size());
        assertEquals(1, rows("discovery_item/book-2").size());
        assertEquals(1, rows("originated_tapestry_id/book-2").size());
        assertEquals(1, broadcasts("com.garridex.discovery.new_items_available"));

        // An event whose id is an item id deletes that item and broadcasts a second time.
        resolver.insert(uri("tapestry"), tapestryEvent("book-3", 1, 4));
        assertEquals(0, rows("discovery_item/book-3").size());
        assertEquals(2, broadcasts("com.garridex.discovery.new_items_available"));
        // All three inserts were also stored as tapestry events.
        assertEquals(3, SQLiteDatastore.getInstance(app).getTapestryEvents().size());

        // The initial_tapestry insert appends a fourth event, at index 3.
        resolver.insert(uri("initial_tapestry"), new ContentValues());
        assertEquals(5, SQLiteDatastore.getInstance(app).getTapestryEvents().get(3).getEventType());
    }

    @Test
    public void demoModeRefusesEventInserts() {
        // With the demo mode setting on, the tapestry, initial and discovery event inserts below
        // all leave both event tables empty.
        Settings.System.putInt(resolver, Utils.DEMO_MODE_SETTING, 1);
        resolver.insert(uri("tapestry"), tapestryEvent("node-1", 1, 4));
        resolver.insert(uri("initial_tapestry"), new ContentValues());
        ContentValues discoveryEvent = new ContentValues();
        discoveryEvent.put("discovery_item_id", "book-1");
        discoveryEvent.put("event_type", 3);
        resolver.insert(uri("discovery_event"), discoveryEvent);

        assertEquals(0, SQLiteDatastore.getInstance(app).getTapestryEvents().size());
        assertEquals(0, SQLiteDatastore.getInstance(app).getDiscoveryEvents().size());
    }
}
