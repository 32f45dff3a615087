/*
 * Builds a database at schema version 16 by hand in the file the datastore opens, then lets the
 * first provider query upgrade it. The checks cover the new item_order column and the originated
 * tapestry ids that are split out of the comma-separated column into their own rows, which an item
 * delete then removes.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class DatabaseUpgradeTest extends DeviceTestBase {

    @Test
    public void version16DatabaseIsUpgradedAndOriginatedIdsBackFilled() {
        // The old database is written before anything opens the datastore. Because setUpDevice
        // cleared its singleton, the first query below opens this file and upgrades it from the
        // version set here.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("kobodb.db"), null);
        old.execSQL("create table discovery (id text primary key, discovery_type integer, image_height integer,"
                + " image_width integer, created_date text, description text, source text, originated_tapestry_ids text,"
                + " tapestry_parent_id text, title text, user_state text, partner text, url text, thumbnail_url text,"
                + " is_old integer, is_cold_start integer, author text, price text, currency_code text, rating text,"
                + " rating_count text, volume_id text, artist text, released_year text, album text)");
        old.execSQL("create table discovery_events (local_key integer primary key AUTOINCREMENT, discovery_item_id text,"
                + " event_type integer, timestamp long, text1 text)");
        old.execSQL("create table partners (partner text primary key, partner_thumbnail_url text,"
                + " partner_thumbnail_height integer, partner_thumbnail_width integer)");
        // The value 'node-3,node-3' repeats one id, and the count of 1 below shows the upgrade
        // keeps a single row for it, while book-1's two distinct ids give two rows.
        old.execSQL("insert into discovery (id, tapestry_parent_id, url, originated_tapestry_ids, is_cold_start)"
                + " values ('book-0', 'tapestry-1', 'https://store.example/book-0', 'node-3,node-3', 0)");
        old.execSQL("insert into discovery (id, tapestry_parent_id, url, originated_tapestry_ids, is_cold_start)"
                + " values ('book-1', 'tapestry-1', 'https://store.example/book-1', 'node-7,node-9', 0)");
        // Closing releases the file before the datastore opens it.
        old.setVersion(16);
        old.close();

        // Rows that had no order before the upgrade now read 0.
        assertEquals("0", rows("discovery/tapestry-1").get(0).get("item_order"));
        assertEquals(1, rows("originated_tapestry_id/book-0").size());
        assertEquals(2, rows("originated_tapestry_id/book-1").size());
        // Deleting an item also deletes its originated-id rows.
        resolver.delete(uri("discovery_item/book-1"), null, null);
        assertEquals(0, rows("originated_tapestry_id/book-1").size());
    }
}
