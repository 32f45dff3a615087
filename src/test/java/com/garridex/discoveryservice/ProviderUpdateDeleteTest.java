/*
 * Exercises the provider's update and delete paths. The updates shift item orders for cold start
 * rows or for one tapestry, edit one item by id, and mark rows old. The deletes remove events,
 * items by id, volume id or URL, originated ids and the whole discovery table, and each item
 * delete that removes a row is counted in the new-items broadcasts.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.garridex.content.OriginatedTapestryId;
import com.garridex.content.TapestryEvent;
import com.garridex.discoveryservice.providers.SQLiteDatastore;

import org.junit.Test;

public class ProviderUpdateDeleteTest extends DeviceTestBase {

    /**
     * rows returns text, so orders are compared as strings.
     */
    private String order(String id) {
        return rows("discovery_item/" + id).get(0).get("item_order");
    }

    @Test
    public void updatesMarkOldColdStartAndShiftOrders() {
        insertItem("cold-1", null, 1, true);
        insertItem("book-1", "tapestry-1", 1, false);
        insertItem("book-2", "tapestry-2", 1, false);

        // Every cold start order is shifted by the argument: 1 + 3 = 4.
        resolver.update(uri("reorder_cold_start"), null, null, new String[] {"3"});
        // Only tapestry-1's orders are shifted, giving 1 + 2 = 3, while book-2 in tapestry-2 keeps
        // 1.
        resolver.update(uri("reorder_discovery"), null, "tapestry-1", new String[] {"2"});
        assertEquals("4", order("cold-1"));
        assertEquals("3", order("book-1"));
        assertEquals("1", order("book-2"));

        ContentValues title = new ContentValues();
        title.put("title", "Renamed");
        // The update returns the number of rows it changed, which is one here.
        assertEquals(1, resolver.update(uri("discovery"), title, "book-2", null));
        assertEquals("Renamed", rows("discovery_item/book-2").get(0).get("title"));

        // book-1 is marked old, while the cold start row cold-1 stays at 0.
        resolver.update(uri("update_cold_start"), null, null, null);
        assertEquals("0", rows("discovery_item/cold-1").get(0).get("is_old"));
        assertEquals("1", rows("discovery_item/book-1").get(0).get("is_old"));
    }

    @Test
    public void deletesRemoveItemsEventsAndOriginatedIds() {
        SQLiteDatastore datastore = SQLiteDatastore.getInstance(app);
        for (int i = 0; i < 3; i++) {
            // Three empty events are written straight to the datastore, each getting its own local
            // key.
            datastore.insertTapestryEventItem(new TapestryEvent());
        }
        int secondKey = datastore.getTapestryEvents().get(1).getLocalKey();
        // Deleting with the second event's local key as the selection leaves one of the three
        // events.
        resolver.delete(uri("tapestry"), "" + secondKey, null);
        assertEquals(1, datastore.getTapestryEvents().size());
        ContentValues discoveryEvent = new ContentValues();
        discoveryEvent.put("event_type", 3);
        datastore.insertDiscoveryEventItem(discoveryEvent);
        // A null selection clears every discovery event.
        resolver.delete(uri("discovery_event"), null, null);
        assertEquals(0, datastore.getDiscoveryEvents().size());

        insertItem("book-1", "tapestry-1", 1, false);
        insertItem("book-2", "tapestry-1", 2, false);
        insertItem("book-3", "tapestry-1", 3, false);
        insertItem("book-4", "tapestry-1", 4, false);
        // A delete by id returns 1 for the single row it removed.
        assertEquals(1, resolver.delete(uri("discovery_item/book-1"), null, null));
        // Items can also be deleted by volume id in the path or by URL in the selection. The id
        // "missing" matches nothing.
        resolver.delete(uri("discovery_item_volume_id/vol-book-2"), null, null);
        resolver.delete(uri("discovery_item_url"), "https://store.example/book-3", null);
        resolver.delete(uri("discovery_item/missing"), null, null);
        assertEquals(1, rows("discovery/tapestry-1").size());
        // Three of the four deletes removed a row, and there are three broadcasts. Only book-4 is
        // left.
        assertEquals(3, broadcasts("com.garridex.discovery.new_items_available"));

        resolver.insert(uri("originated_tapestry_id"), SQLiteDatastore.toContentValue(new OriginatedTapestryId("book-4", "node-7")));
        // A null selection removes every originated-id row.
        resolver.delete(uri("originated_tapestry_id"), null, null);
        assertEquals(0, rows("originated_tapestry_id/book-4").size());
        // Deleting the discovery URI with no selection removes the remaining item.
        resolver.delete(uri("discovery"), null, null);
        assertEquals(0, rows("discovery_item/book-4").size());
    }
}
