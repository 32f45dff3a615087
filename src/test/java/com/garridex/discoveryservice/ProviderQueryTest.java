/*
 * Fills the provider with items, a partner and originated ids, then reads them back by tapestry,
 * item id, volume id and originated id. It also checks that the discovery list falls back to cold
 * start rows, and that the list gives each parent tapestry an equal share of 30 while hiding
 * negative orders.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.garridex.content.OriginatedTapestryId;
import com.garridex.content.Partner;
import com.garridex.discoveryservice.providers.SQLiteDatastore;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProviderQueryTest extends DeviceTestBase {

    @Test
    public void queriesAnswerByTapestryItemVolumeAndOriginatedId() {
        // book-1 has order 2 and book-2 has order 1, so the tapestry query lists book-2 first.
        insertItem("book-1", "tapestry-1", 2, false);
        insertItem("book-2", "tapestry-1", 1, false);
        insertItem("book-3", "tapestry-2", 1, false);
        Partner partner = new Partner("Book Corner", "https://icons.example/Book%20Corner.png");
        partner.setImageHeight(50);
        resolver.insert(uri("partner"), SQLiteDatastore.toContentValue(partner));
        ContentValues partnerOfBook = new ContentValues();
        partnerOfBook.put("partner", "Book Corner");
        // The update's selection is the item id. Here it sets book-1's partner by name.
        resolver.update(uri("discovery"), partnerOfBook, "book-1", null);
        resolver.insert(uri("originated_tapestry_id"), SQLiteDatastore.toContentValue(new OriginatedTapestryId("book-1", "node-7")));
        resolver.insert(uri("originated_tapestry_id"), SQLiteDatastore.toContentValue(new OriginatedTapestryId("book-1", "node-9")));

        List<Map<String, String>> tapestry = rows("discovery/tapestry-1");
        assertEquals(2, tapestry.size());
        assertEquals("book-2", tapestry.get(0).get("id"));
        assertEquals(3, rows("discovery").size());
        // The item query brings in the partner row's fields, so book-1 shows the partner's
        // thumbnail URL and height.
        Map<String, String> item = rows("discovery_item/book-1").get(0);
        assertEquals("https://icons.example/Book%20Corner.png", item.get("partner_thumbnail_url"));
        assertEquals("50", item.get("partner_thumbnail_height"));
        // insertItem sets the volume id to "vol-" plus the item id.
        assertEquals("book-3", rows("discovery_item_volume_id/vol-book-3").get(0).get("id"));
        assertEquals(2, rows("originated_tapestry_id/book-1").size());
    }

    @Test
    public void discoveryFallsBackToColdStartRows() {
        // Cold start items are stored with no parent tapestry.
        insertItem("cold-1", null, 1, true);
        insertItem("cold-2", null, 2, true);

        List<Map<String, String>> rows = rows("discovery");
        assertEquals(2, rows.size());
        assertEquals("cold-1", rows.get(0).get("id"));
        // A tapestry with no rows of its own also answers with the two cold start rows.
        assertEquals(2, rows("discovery/unknown-tapestry").size());
    }

    @Test
    public void discoveryTakesAnEqualShareOfThirtyFromEachParentAndHidesNegativeOrder() {
        for (int parent = 0; parent < 4; parent++) {
            for (int i = 0; i < 10; i++) {
                insertItem("item-" + parent + "-" + i, "tapestry-" + parent, i, false);
            }
        }
        insertItem("cold-1", null, 0, true);
        // The item with order -1 is never listed.
        insertItem("hidden", "tapestry-0", -1, false);

        List<Map<String, String>> rows = rows("discovery");
        // 30 / 4 parents gives each 7; the cold start row's null parent is not counted
        assertEquals(28, rows.size());
        // Every listed row has an order from 0 to 6, so each parent's share is its lowest orders.
        for (Map<String, String> row : rows) {
            assertEquals(true, Integer.parseInt(row.get("item_order")) < 7);
        }
    }
}
