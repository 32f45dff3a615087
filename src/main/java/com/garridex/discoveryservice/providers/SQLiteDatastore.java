/*
 * Keeps one shared SQLite database of discovery items, partners, links between discovery ids and
 * tapestry ids, tapestry events and discovery events. Callers get the single instance from
 * getInstance, which builds the helper and opens the writable handle once; every other method then
 * runs SQL on that one handle. Domain objects become ContentValues through the static
 * toContentValue adapters and are written by the insert methods: discovery, partner and link rows
 * use replace, while the two event tables only append. Discovery data is read back as cursors, and
 * events are read back as fully built lists. Stale discovery rows are cleared in two steps: a mark
 * method sets is_old, then deleteOldDiscovery removes those rows, after which deleteOldPartners
 * can drop partners that no remaining item refers to.
 */
package com.garridex.discoveryservice.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garridex.content.DiscoveryAlbumItem;
import com.garridex.content.DiscoveryBookItem;
import com.garridex.content.DiscoveryEvent;
import com.garridex.content.DiscoveryImageItem;
import com.garridex.content.DiscoveryItem;
import com.garridex.content.DiscoveryItemUserState;
import com.garridex.content.DiscoveryLocationItem;
import com.garridex.content.DiscoverySongItem;
import com.garridex.content.DiscoveryTweetItem;
import com.garridex.content.DiscoveryVideoItem;
import com.garridex.content.DiscoveryWebSiteItem;
import com.garridex.content.OriginatedTapestryId;
import com.garridex.content.Partner;
import com.garridex.content.TapestryEvent;

import java.util.ArrayList;

/**
 * Each method works on the one handle in db, so every caller in the process shares the same
 * connection.
 */
public class SQLiteDatastore
{
    /**
     * Created on the first getInstance call; later calls return it as is and ignore the Context
     * they pass.
     */
    private static SQLiteDatastore datastore = null;

    private final Context context;

    private DiscoveryItemDBOpenHelper dbHelper;

    /**
     * Stays null if open() failed, because the failure is only logged.
     */
    private SQLiteDatabase db;

    /**
     * Set to true by markDiscoveryAsOld and back to false by deleteOldDiscovery, so it is true
     * between the marking step and the deleting step.
     */
    private boolean hasOldDiscovery = false;

    private SQLiteDatastore(final Context _context)
    {
        this.context = _context;

        // The helper opens the file kobodb.db at schema version 20; open() then asks it for the
        // writable database.
        this.dbHelper = new DiscoveryItemDBOpenHelper(context, "kobodb.db", null, 20);

        open();
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances with two handles.
     */
    public static synchronized SQLiteDatastore getInstance(final Context _context)
    {
        if (datastore == null)
            datastore = new SQLiteDatastore(_context);

        return datastore;
    }

    /**
     * Opens the writable database; a failure is logged and not rethrown.
     */
    private void open() throws SQLiteException
    {
        try {
           this.db = dbHelper.getWritableDatabase();
        } catch(SQLiteException ex) {
            Log.e("DISCOVERY SERVICE", "FAILED TO OPEN DATABASE", ex);
        }
    }

    /**
     * Returns the row id of the written row, or -1 if SQLiteDatabase.replace fails.
     */
    public long insertDiscoveryItem(final ContentValues newDiscoveryItem)
    {
        // replaces an existing row on conflict
        return db.replace("discovery", null, newDiscoveryItem);
    }

    public long insertDiscoveryEventItem(final ContentValues newDiscoveryEventItem)
    {
        // A plain insert that only appends, so repeated events stay as separate rows; returns -1
        // on failure.
        return db.insert("discovery_events", null, newDiscoveryEventItem);
    }

    public long insertPartnersItem(final ContentValues newPartnerDiscoveryItem)
    {
        return db.replace("partners", null, newPartnerDiscoveryItem);
    }
    
    public long insertOriginatedTapestryIdItem(final ContentValues newOriginatedTapestryIdItem)
    {
        return db.replace("discovery_originated_tapestry_ids", null, newOriginatedTapestryIdItem);
    }

    /**
     * Converts the event with toContentValue(TapestryEvent) and stores it through
     * insertTapestryItem.
     */
    public long insertTapestryEventItem(final TapestryEvent item)
    {
        return insertTapestryItem(toContentValue(item));
    }

    public long insertTapestryItem(final ContentValues newTapestryEvent)
    {
        return db.insert("tapestry_events", null, newTapestryEvent);
    }

    public void deleteAllDiscoveryItems()
    {
        db.execSQL("DELETE FROM discovery");
    }

    public void deleteAllTapestryEvents()
    {
        db.execSQL("DELETE FROM tapestry_events");
    }

    public void deleteAllDiscoveryEvents()
    {
        db.execSQL("DELETE FROM discovery_events");
    }
    
    public void deleteAllOriginatedTapestryIds()
    {    
        db.execSQL("DELETE FROM discovery_originated_tapestry_ids");
    }

    /**
     * Removes every event whose local_key is at or below lastKey; with lastKey "42", keys 1 to 42
     * go and 43 onward stay.
     */
    public void deleteOlderTapestryItems(final String lastKey)
    {
        db.execSQL("DELETE FROM tapestry_events WHERE local_key <= " + lastKey);
    }

    /**
     * Same cut-off rule as deleteOlderTapestryItems, applied to the discovery_events table.
     */
    public void deleteOlderDiscoveryEventItems(final String lastKey)
    {
        db.execSQL("DELETE FROM discovery_events WHERE local_key <= " + lastKey);
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has this id.
     */
    public int updateDiscoveryItem(final String id, final ContentValues cv)
    {
        return db.update("discovery",
                cv, "id=?", new String[] { String.valueOf(id) });
    }

    /**
     * For each row d, the inner select lists the 100 newest ids that share d's parent, and d is
     * marked when it is not among them. A parent with 130 rows gets its 30 oldest by created_date
     * marked. A row whose tapestry_parent_id is null never equals any parent, so its inner list is
     * empty and it is always marked.
     */
    public void markDiscoveryAsOld()
    {
        // Mark as old everything beyond the 100 newest items of each tapestry parent
        db.execSQL("UPDATE discovery SET is_old = 1 where id in "
            + "(select d.id from discovery d where d.id"
            + " not in ( select id from discovery dd where d.tapestry_parent_id = tapestry_parent_id"
            + " order by created_date desc limit 100 ))");
        // Records that marked rows now wait for deleteOldDiscovery.
        hasOldDiscovery = true;

    }

    /**
     * The NOT IN list holds only cold start ids, so every row that is not cold start is marked
     * too. With 250 rows of which 120 are cold start, the 100 newest cold start rows stay and the
     * other 150 are marked. Returns that count, and try-with-resources closes the statement.
     */
    public int markColdStartDiscoveryAsOld()
    {
        // Mark as old everything that is not among the 100 newest cold start items
        try (SQLiteStatement statement = db.compileStatement("UPDATE discovery SET is_old = 1 where id"
            + " not in ( select id from discovery "
            + " where is_cold_start = 1 order by created_date desc limit 100 )")) {
            return statement.executeUpdateDelete();
        }

    }

    /**
     * The offset is joined into the SQL text, so it must be a number written as a string, while
     * parentId is bound. With offset "10", a non-cold-start row of this parent at item_order 3
     * moves to 13. Returns the number of rows shifted.
     */
    public int resetDiscoveryOrder(final String parentId, final String offset)
    {
        try (SQLiteStatement statement = db.compileStatement("UPDATE discovery SET item_order=item_order + " + offset
            + " WHERE tapestry_parent_id =? AND is_cold_start=0")) {
            statement.bindAllArgsAsStrings(new String[] { String.valueOf(parentId) });
            return statement.executeUpdateDelete();
        }
    }

    /**
     * Same shift as resetDiscoveryOrder, applied to every cold start row regardless of parent.
     */
    public int resetColdStartOrder(final String offset)
    {
        try (SQLiteStatement statement = db.compileStatement("UPDATE discovery SET item_order=item_order + " + offset
            + " WHERE is_cold_start=1")) {
            return statement.executeUpdateDelete();
        }

    }

    /**
     * Deletes the rows the mark methods flagged and clears the flag that markDiscoveryAsOld set.
     */
    public void deleteOldDiscovery()
    {
        db.execSQL("DELETE FROM discovery WHERE is_old = 1");
        hasOldDiscovery = false;
    }
    
    public void deleteOldPartners()
    {
        // Run this after deleteOldDiscovery so that partners used only by the deleted items are
        // dropped as well.
        db.execSQL("DELETE FROM partners WHERE partner NOT IN (SELECT partner FROM discovery)");
    }

    /**
     * The inner select finds the ids linked to itemID; the outer select counts all links of those
     * ids. If id A is linked to T1 and T2, and id B only to T1, a call with T1 returns only B. The
     * caller must close the cursor.
     */
    public Cursor queryDiscoveryItemsWithTapestryItemReference(final String itemID)
    {
        // ids referenced only by this tapestry item
        return db.rawQuery("select id from discovery_originated_tapestry_ids where id"
                    + " in (select id from discovery_originated_tapestry_ids where originated_tapestry_ids = ?"
                    + ") group by id having count(1) < 2", new String[] { String.valueOf(itemID) });
    }

    /**
     * Call queryDiscoveryItemsWithTapestryItemReference first, because once these link rows are
     * gone that query finds nothing for this tapestry id.
     */
    public void deleteDiscoveryOriginatedTapestryIdsByTapId(final String itemID)
    {
        db.execSQL("delete from discovery_originated_tapestry_ids where originated_tapestry_ids = ?",
                new Object[] { String.valueOf(itemID) });
    }

    public int deleteDiscoveryItemById(final String id)
    {
        return deleteDiscoveryItem("id", id);
    }

    public int deleteDiscoveryItemByVolumeId(final String volumeId)
    {
        return deleteDiscoveryItem("volume_id", volumeId);
    }

    public int deleteDiscoveryItemByURL(final String url)
    {
        return deleteDiscoveryItem("url", url);
    }

    /**
     * The column name is joined into the where clause while the value is bound. Returns how many
     * discovery rows matched and were deleted.
     */
    public int deleteDiscoveryItem(final String column, final String value)
    {
        db.beginTransaction();
        int numDeleted = db.delete("discovery", column + " = ?", new String[]
        {
            value
        });
        // Marking success makes endTransaction commit the delete instead of rolling it back.
        db.setTransactionSuccessful();
        db.endTransaction();
        return numDeleted;
    }

    /**
     * The caller owns the returned cursor and must close it when done.
     */
    public Cursor getAllDiscoveryCursor()
    {   // Takes an equal share of the 30 items from each tapestry parent, one item per url, leaving out cold start items
        // Each parent's share is max(1, 30 / number of distinct parents), using integer division
        // over every discovery row, cold start ones included. With 4 parents each gets 7 rows (30
        // / 4 = 7, 28 in all). With 40 parents 30 / 40 is 0, so max raises it to 1, and the outer
        // limit then keeps only the 30 lowest item_order rows. With no parent at all (only cold start
        // rows) the count is taken as 1, so the limit stays a number. Rows with item_order of -1 or
        // below never appear.
        return db.rawQuery("select *,partners.partner,partners.partner_thumbnail_url,partners.partner_thumbnail_width,partners.partner_thumbnail_height"
                + " from discovery left join partners on discovery.partner = partners.partner"
                + " where id in (select d.id from discovery d where rowid in (select rowid from discovery"
                + " where tapestry_parent_id = d.tapestry_parent_id AND item_order > -1 "
                + " AND is_cold_start = 0 "
                + " order by item_order limit (select max(1,30/max(1,count(distinct tapestry_parent_id))) from discovery) )"
                + " group by url order by d.item_order limit 30) order by item_order", null);
    }

    /**
     * Unlike getAllDiscoveryCursor, this applies no is_cold_start or item_order filter. For
     * duplicate urls, SQLite takes the non-grouped columns from one of the grouped rows, and at
     * most 30 rows come back.
     */
    public Cursor getTapestryDiscoveryCursor(final String tapestryItemId) throws SQLException
    {   // select all the columns on tapestry_parent_id, and join with the partners table
        // group by url so the same url is returned only once
        return db
                .rawQuery("SELECT discovery.*,"
                        + "partners.partner_thumbnail_url,partners.partner_thumbnail_width,partners.partner_thumbnail_height"
                        + " FROM discovery LEFT JOIN partners ON discovery.partner=partners.partner"
                        + " WHERE discovery.tapestry_parent_id = ?"
                        + " GROUP BY url ORDER BY discovery.item_order LIMIT 30",
                        new String[] { String.valueOf(tapestryItemId) });
    }

    /**
     * The cursor is empty when no row has this id; the partner columns are null when the item's
     * partner has no row in partners.
     */
    public Cursor getDiscoveryItem(final String id)
    {   // select all the columns on id, and join with the partners table
        return db
                .rawQuery("SELECT discovery.*,"
                        + "partners.partner_thumbnail_url,partners.partner_thumbnail_width,partners.partner_thumbnail_height"
                        + " FROM discovery LEFT JOIN partners ON discovery.partner=partners.partner"
                        + " WHERE discovery.id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Grouping makes each tapestry id appear once even if the same link row was stored more than
     * once.
     */
    public Cursor getOriginatedTapestryIds(final String id)
    {   // select originated tapestry id for id
        return db
            .rawQuery("SELECT originated_tapestry_ids FROM discovery_originated_tapestry_ids"
                + " WHERE id = ?"
                + " GROUP BY originated_tapestry_ids", new String[] { String.valueOf(id) });
    }

    /**
     * Several rows can share a volume_id, so the cursor may hold more than one item.
     */
    public Cursor getDiscoveryItemByVolumeID(final String volumeID)
    { // select all the columns on volume_id, and join with the partners table
        return db
                .rawQuery("SELECT discovery.*,"
                        + "partners.partner_thumbnail_url,partners.partner_thumbnail_width,partners.partner_thumbnail_height"
                        + " FROM discovery LEFT JOIN partners ON discovery.partner=partners.partner"
                        + " WHERE discovery.volume_id = ?", new String[] { String.valueOf(volumeID) });
    }

    /**
     * Returns up to 30 cold start rows, one per url, lowest item_order first, without looking at
     * is_old.
     */
    public Cursor getColdStartDiscoveryCursor() {
        return db
                .rawQuery("SELECT discovery.*,"
                        + "partners.partner_thumbnail_url,partners.partner_thumbnail_width,partners.partner_thumbnail_height"
                        + " FROM discovery LEFT JOIN partners ON discovery.partner=partners.partner"
                        + " WHERE is_cold_start=1"
                        + " GROUP BY url ORDER BY item_order ASC LIMIT 30", null);
    }

    /**
     * Loads the whole table into memory and closes the cursor before returning, so the caller gets
     * a plain list.
     */
    public ArrayList<TapestryEvent> getTapestryEvents() throws SQLException
    {
        final Cursor cursor = db.rawQuery("SELECT * FROM tapestry_events", null);
        ArrayList<TapestryEvent> tapestryList = new ArrayList<TapestryEvent>();

        // On an empty table moveToNext returns false at once, and an empty list is returned.
        while (cursor.moveToNext())
        {
            final TapestryEvent current = new TapestryEvent();
            // local_key is never written by toContentValue(TapestryEvent); its value comes only
            // from the table itself.
            current.setLocalKey(cursor.getInt(cursor.getColumnIndex("local_key")));
            current.setId(cursor.getString(cursor.getColumnIndex("id")));
            current.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
            current.setModifiedDate(cursor.getString(cursor.getColumnIndex("modified_date")));
            current.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
            current.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            current.setPartner(cursor.getString(cursor.getColumnIndex("partner")));
            current.setHeight(cursor.getInt(cursor.getColumnIndex("position_height")));
            current.setWidth(cursor.getInt(cursor.getColumnIndex("position_width")));
            current.setX(cursor.getInt(cursor.getColumnIndex("position_x")));
            current.setY(cursor.getInt(cursor.getColumnIndex("position_y")));
            current.setTapestryType(cursor.getInt(cursor.getColumnIndex("tapestry_type")));
            current.setEventType(cursor.getInt(cursor.getColumnIndex("event_type")));
            // The column names read here must match those written in
            // toContentValue(TapestryEvent), where this value is also stored as
            // originated_tapestry_ids.
            current.setOriginatedDiscoveryItemId(cursor.getString(cursor.getColumnIndex("originated_tapestry_ids")));

            current.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
            current.setReleasedYear(cursor.getString(cursor.getColumnIndex("released_year")));
            current.setAlbumName(cursor.getString(cursor.getColumnIndex("album")));

            current.setUrl(cursor.getString(cursor.getColumnIndex("url")));

            current.setVolumeId(cursor.getString(cursor.getColumnIndex("volume_id")));
            current.setText(cursor.getString(cursor.getColumnIndex("_text")));
            current.setChapterPath(cursor.getString(cursor.getColumnIndex("chapter_path")));
            current.setEndOffset(cursor.getString(cursor.getColumnIndex("end_offset")));
            current.setEndPath(cursor.getString(cursor.getColumnIndex("end_path")));
            current.setStartOffset(cursor.getString(cursor.getColumnIndex("start_offset")));
            current.setStartPath(cursor.getString(cursor.getColumnIndex("start_path")));

            current.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            current.setAuthorUrl(cursor.getString(cursor.getColumnIndex("author_url")));
            current.setHtml(cursor.getString(cursor.getColumnIndex("html")));

            current.setProvider(cursor.getString(cursor.getColumnIndex("provider")));
            current.setProviderUrl(cursor.getString(cursor.getColumnIndex("provider_url")));
            current.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
            current.setType(cursor.getString(cursor.getColumnIndex("type")));
            current.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            tapestryList.add(current);
        }
        cursor.close();

        return tapestryList;
    }

    /**
     * The columns text1 and text2 hold payload data whose meaning depends on event_type, so the
     * event type is read before the switch.
     */
    public ArrayList<DiscoveryEvent> getDiscoveryEvents() throws SQLException
    {
        final Cursor cursor = db.rawQuery("SELECT * FROM discovery_events", null);
        ArrayList<DiscoveryEvent> discoveryEventList = new ArrayList<DiscoveryEvent>();

        while (cursor.moveToNext())
        {
            final DiscoveryEvent discoveryEvent = new DiscoveryEvent();
            discoveryEvent.setDiscoveryItemId(cursor.getString(cursor.getColumnIndex("discovery_item_id")));
            discoveryEvent.setLocalKey(cursor.getInt(cursor.getColumnIndex("local_key")));
            discoveryEvent.setEventType(cursor.getInt(cursor.getColumnIndex("event_type")));
            discoveryEvent.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            // Types 1, 4 and 6 each read their payload from text1 (and type 1 also reads text2);
            // any other type keeps only the item id, local key, type and timestamp.
            switch (discoveryEvent.getEventType())
            {
                case 1: // user state event
                    discoveryEvent.setUserState(DiscoveryItemUserState.parse(cursor.getString(cursor
                            .getColumnIndex("text1"))));
                    discoveryEvent.setKey(cursor.getString(cursor.getColumnIndex("text2")));
                    break;
                case 4: // rating event
                    // Integer.parseInt throws NumberFormatException if text1 is null or not a
                    // whole number, which ends the loop.
                    discoveryEvent.setRating(Integer
                            .parseInt(cursor.getString(cursor.getColumnIndex("text1"))));
                    break;
                case 6: // state event
                    discoveryEvent.setState(cursor.getString(cursor.getColumnIndex("text1")));
                    break;
                default:
                    break;
            }
            discoveryEventList.add(discoveryEvent);
        }
        cursor.close();

        return discoveryEventList;
    }

    /**
     * Only the event type is set to 5; every other column takes whatever a freshly built
     * TapestryEvent returns from its getters.
     */
    public void insertInitialTapestryEvent()
    {
        final TapestryEvent tapestryEvent = new TapestryEvent();
        tapestryEvent.setEventType(5);
        insertTapestryEventItem(tapestryEvent);
    }

    /* ----------- Adapter functions ----------- */

    private static ContentValues discoveryItemToContentValue(final DiscoveryItem discoveryItem)
    {
        // Columns shared by every discovery type; the type-specific adapters below add their own
        // columns to this result.
        final ContentValues newDiscoveryItem = new ContentValues();
        newDiscoveryItem.put("id", discoveryItem.getId());
        newDiscoveryItem.put("created_date", discoveryItem.getCreateDate());
        newDiscoveryItem.put("item_order", discoveryItem.getOrder());
        newDiscoveryItem.put("description", discoveryItem.getDescription());
        newDiscoveryItem.put("originated_tapestry_ids", discoveryItem.getOriginatedTapestryIdsAsString());
        newDiscoveryItem.put("tapestry_parent_id", discoveryItem.getTapestryParentId());
        newDiscoveryItem.put("partner", discoveryItem.getPartner());
        newDiscoveryItem.put("url", discoveryItem.getUrl());
        newDiscoveryItem.put("thumbnail_url", discoveryItem.getThumbnailUrl());
        newDiscoveryItem.put("title", discoveryItem.getTitle());
        newDiscoveryItem.put("user_state", discoveryItem.getUserState());
        newDiscoveryItem.put("discovery_type", discoveryItem.getDiscoveryType());

        newDiscoveryItem.put("image_height", discoveryItem.getImageHeight());
        newDiscoveryItem.put("image_width", discoveryItem.getImageWidth());

        // Newly stored items are not old
        newDiscoveryItem.put("is_old", 0);
        // Stored as 1 or 0 to match the is_cold_start=1 and is_cold_start=0 filters used in the
        // queries above.
        newDiscoveryItem.put("is_cold_start", discoveryItem.isColdStart() ? 1 : 0);
        return newDiscoveryItem;
    }

    /**
     * Chooses the adapter from type codes 1 to 8 and casts to the matching class. Any other code
     * returns null, and an object whose class does not match its code throws ClassCastException.
     */
    public static ContentValues toContentValue(final DiscoveryItem discoveryItem)
    {
        ContentValues result = null;

        switch (discoveryItem.getDiscoveryType())
        {
            case 1:
                result = toContentValue((DiscoveryAlbumItem) discoveryItem);
                break;

            case 2:
                result = toContentValue((DiscoveryImageItem) discoveryItem);
                break;

            case 3:
                result = toContentValue((DiscoveryBookItem) discoveryItem);
                break;

            case 4:
                result = toContentValue((DiscoveryLocationItem) discoveryItem);
                break;

            case 5:
                result = toContentValue((DiscoverySongItem) discoveryItem);
                break;

            case 6:
                result = toContentValue((DiscoveryVideoItem) discoveryItem);
                break;

            case 7:
                result = toContentValue((DiscoveryWebSiteItem) discoveryItem);
                break;

            case 8:
                result = toContentValue((DiscoveryTweetItem) discoveryItem);
                break;
        }

        return result;
    }

    /**
     * Image items, like location items below, store only the common columns.
     */
    private static ContentValues toContentValue(final DiscoveryImageItem discoveryImageItem)
    {
        return discoveryItemToContentValue(discoveryImageItem);
    }

    private static ContentValues toContentValue(final DiscoveryLocationItem discoveryLocationItem)
    {
        return discoveryItemToContentValue(discoveryLocationItem);
    }

    /**
     * Tweets and books both write the author column.
     */
    private static ContentValues toContentValue(final DiscoveryTweetItem discoveryTweetItem)
    {
        final ContentValues newDiscoveryItem = discoveryItemToContentValue(discoveryTweetItem);

        // Put tweet specific entries
        newDiscoveryItem.put("author", discoveryTweetItem.getAuthor());
        return newDiscoveryItem;
    }

    private static ContentValues toContentValue(final DiscoveryBookItem discoveryBookItem)
    {
        final ContentValues newDiscoveryItem = discoveryItemToContentValue(discoveryBookItem);

        // Put book specific entries
        newDiscoveryItem.put("author", discoveryBookItem.getAuthor());
        newDiscoveryItem.put("price", discoveryBookItem.getPrice());
        newDiscoveryItem.put("currency_code", discoveryBookItem.getCurrencyCode());
        newDiscoveryItem.put("rating", discoveryBookItem.getRating());
        newDiscoveryItem.put("rating_count", discoveryBookItem.getRatingCount());
        newDiscoveryItem.put("volume_id", discoveryBookItem.getVolumeId());
        return newDiscoveryItem;
    }

    /**
     * Albums and songs share the artist, released_year, artist_id and album_id columns, but only
     * songs write album and track_id.
     */
    private static ContentValues toContentValue(final DiscoveryAlbumItem discoveryAlbumItem)
    {
        final ContentValues newDiscoveryItem = discoveryItemToContentValue(discoveryAlbumItem);

        // Put music specific entries
        newDiscoveryItem.put("artist", discoveryAlbumItem.getArtist());
        newDiscoveryItem.put("released_year", discoveryAlbumItem.getReleasedYear());
        newDiscoveryItem.put("artist_id", discoveryAlbumItem.getArtistId());
        newDiscoveryItem.put("album_id", discoveryAlbumItem.getAlbumId());
        return newDiscoveryItem;
    }

    private static ContentValues toContentValue(final DiscoverySongItem discoverySongItem)
    {
        final ContentValues newDiscoveryItem = discoveryItemToContentValue(discoverySongItem);

        // Put music specific entries
        newDiscoveryItem.put("artist", discoverySongItem.getArtist());
        newDiscoveryItem.put("released_year", discoverySongItem.getReleasedYear());
        newDiscoveryItem.put("album", discoverySongItem.getAlbumName());
        newDiscoveryItem.put("artist_id", discoverySongItem.getArtistId());
        newDiscoveryItem.put("album_id", discoverySongItem.getAlbumId());
        newDiscoveryItem.put("track_id", discoverySongItem.getTrackId());
        return newDiscoveryItem;
    }

    /**
     * Websites and videos both write only the source column beyond the common ones.
     */
    private static ContentValues toContentValue(final DiscoveryWebSiteItem discoveryWebsiteItem)
    {
        final ContentValues newDiscoveryItem = discoveryItemToContentValue(discoveryWebsiteItem);

        // Put website specific entries
        newDiscoveryItem.put("source", discoveryWebsiteItem.getSource());
        return newDiscoveryItem;
    }

    private static ContentValues toContentValue(final DiscoveryVideoItem discoveryVideoItem)
    {
        final ContentValues newDiscoveryItem = discoveryItemToContentValue(discoveryVideoItem);

        // Put videos specific entries
        newDiscoveryItem.put("source", discoveryVideoItem.getSource());
        return newDiscoveryItem;
    }

    /**
     * Writes every tapestry_events column except local_key, which getTapestryEvents reads back
     * from the table.
     */
    public static ContentValues toContentValue(final TapestryEvent tapestryEvent)
    {
        final ContentValues newTapestryEvent = new ContentValues();
        newTapestryEvent.put("id", tapestryEvent.getId());
        newTapestryEvent.put("created_date", tapestryEvent.getCreatedDate());
        newTapestryEvent.put("modified_date", tapestryEvent.getModifiedDate());
        newTapestryEvent.put("parent_id", tapestryEvent.getParentId());
        newTapestryEvent.put("description", tapestryEvent.getDescription());
        newTapestryEvent.put("partner", tapestryEvent.getPartner());
        newTapestryEvent.put("position_height", tapestryEvent.getHeight());
        newTapestryEvent.put("position_width", tapestryEvent.getWidth());
        newTapestryEvent.put("position_x", tapestryEvent.getX());
        newTapestryEvent.put("position_y", tapestryEvent.getY());
        newTapestryEvent.put("tapestry_type", tapestryEvent.getTapestryType());
        newTapestryEvent.put("event_type", tapestryEvent.getEventType());
        newTapestryEvent.put("originated_tapestry_ids", tapestryEvent.getOriginatedDiscoveryItemId());

        newTapestryEvent.put("artist", tapestryEvent.getArtist());
        newTapestryEvent.put("released_year", tapestryEvent.getReleasedYear());
        newTapestryEvent.put("album", tapestryEvent.getAlbumName());

        newTapestryEvent.put("url", tapestryEvent.getUrl());

        newTapestryEvent.put("volume_id", tapestryEvent.getVolumeId());

        newTapestryEvent.put("title", tapestryEvent.getTitle());
        newTapestryEvent.put("_text", tapestryEvent.getText());
        newTapestryEvent.put("chapter_path", tapestryEvent.getChapterPath());
        newTapestryEvent.put("end_offset", tapestryEvent.getEndOffset());
        newTapestryEvent.put("end_path", tapestryEvent.getEndPath());
        newTapestryEvent.put("start_offset", tapestryEvent.getStartOffset());
        newTapestryEvent.put("start_path", tapestryEvent.getStartPath());

        newTapestryEvent.put("author", tapestryEvent.getAuthor());
        newTapestryEvent.put("author_url", tapestryEvent.getAuthorUrl());
        newTapestryEvent.put("html", tapestryEvent.getHtml());

        newTapestryEvent.put("provider", tapestryEvent.getProvider());
        newTapestryEvent.put("provider_url", tapestryEvent.getProviderUrl());
        newTapestryEvent.put("thumbnail_url", tapestryEvent.getThumbnailUrl());
        newTapestryEvent.put("type", tapestryEvent.getType());

        return newTapestryEvent;

    }
    
    /**
     * The partner name is the value that discovery rows join on, and insertPartnersItem replaces
     * the row stored under it.
     */
    public static ContentValues toContentValue(final Partner partner) 
    {
        final ContentValues newPartner = new ContentValues();
        newPartner.put("partner", partner.getPartner());
        newPartner.put("partner_thumbnail_url", partner.getPartnerThumbnailUrl());
        newPartner.put("partner_thumbnail_width", partner.getImageWidth());
        newPartner.put("partner_thumbnail_height", partner.getImageHeight());
        return newPartner;
    }

    /**
     * Produces one link row for a single pair of discovery id and tapestry id; the link queries
     * above group and count these rows.
     */
    public static ContentValues toContentValue(final OriginatedTapestryId item) 
    {
        final ContentValues newOriginatedTapestryIdItem = new ContentValues();
        newOriginatedTapestryIdItem.put("id", item.getDiscoveryId());
        newOriginatedTapestryIdItem.put("originated_tapestry_ids", item.getOriginatedTapestryId());
        return newOriginatedTapestryIdItem;
    }
}
