/*
 * Maps discovery URIs to operations on the SQLiteDatastore obtained in onCreate and used by every
 * route. Queries for discovery lists fall back to cold-start items when nothing is stored, and
 * start a background fetch when those are empty too. Tapestry, discovery-event and
 * initial-tapestry inserts are refused in demo mode; once accepted they can start a push task, but
 * only after the "ConfigurationSet" flag is true in the "preferences" file. Updates mark or
 * reorder cold-start and discovery items, or fall back to a plain item update.
 */
package com.garridex.discoveryservice.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garridex.discoveryservice.intents.IntentBuilder;
import com.garridex.discoveryservice.tasks.DiscoveryDemoTask;
import com.garridex.discoveryservice.tasks.DiscoveryPushRequestTask;
import com.garridex.discoveryservice.tasks.GetColdStartRequestTask;
import com.garridex.discoveryservice.tasks.TapestryPushRequestTask;
import com.garridex.util.Utils;

/**
 * Routes discovery URIs to the SQLiteDatastore. Broadcasts
 * "com.garridex.discovery.new_items_available" after single-item deletions or tapestry inserts change
 * stored discovery items.
 */
public class DiscoveryItemContentProvider extends ContentProvider {

    /**
     * Its authority is the one every route in sUriMatcher is registered under, so client URIs are
     * built by appending a path to it, e.g. CONTENT_URI/discovery_item/abc.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.garridex.providers.DiscoveryItemContentProvider");

    /**
     * Filled once in the static block; a path that matches no route yields UriMatcher.NO_MATCH
     * (-1).
     */
    private static final UriMatcher sUriMatcher;

    /**
     * URI ID for route: /discovery
     */
    public static final int ALL_DISCOVERY_ITEMS = 0;

    /**
     * URI ID for route: /discovery/*
     */
    public static final int PARTIAL_DISCOVERY_ITEMS = 1;

    /**
     * URI ID for route: /discovery/*&#47;*
     */
    public static final int PARTIAL_DISCOVERY_TAPESTRY_ITEMS = 2;

    /**
     * URI ID for route: /tapestry
     */
    public static final int TAPESTRY_ITEMS = 3;

    /**
     * URI ID for route: /discovery_event
     */
    public static final int DISCOVERY_EVENT_ITEMS = 4;

    /**
     * URI ID for route: /partner
     */
    public static final int PARTNERS_ITEMS = 5;

    /**
     * URI ID for route: /discovery_item/*
     */
    public static final int DISCOVERY_ITEM = 6;

    /**
     * URI ID for route: /update_cold_start
     */
    public static final int UPDATE_COLD_START = 7;

    /**
     * URI ID for route: /initial_tapestry
     */
    public static final int INITIAL_TAPESTRY_EVENT = 8;

    /**
     * URI ID for route: /discovery_item_volume_id/*
     */
    public static final int DISCOVERY_ITEM_VOLUME_ID = 9;

    /**
     * URI ID for route: /discovery_item_url
     */
    public static final int DISCOVERY_ITEM_BY_URL = 14;

    /**
     * URI ID for route /demo
     */
    public static final int DEMO = 10;


    /**
     * URI ID for route: /reorder_cold_start
     */
    public static final int REORDER_COLD_START = 11;

    /**
     * URI ID for route: /reorder_discovery
     */
    public static final int REORDER_DISCOVERY = 12;

    public static final int RELATED_ITEM = 13;

    /**
     * URI ID for route: originated_tapestry_id, used by insert and delete.
     */
    public static final int ORIGINATED_TAPESTRY_ID = 15;

    public static final int ORIGINATED_TAPESTRY_ID_PARTIAL = 16;

    static {
        // Each "*" matches exactly one path segment, so discovery/a gives PARTIAL_DISCOVERY_ITEMS
        // and discovery/a/b gives PARTIAL_DISCOVERY_TAPESTRY_ITEMS; the codes only need to be
        // distinct, not in order.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        //Data
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "discovery", ALL_DISCOVERY_ITEMS);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "discovery/*", PARTIAL_DISCOVERY_ITEMS);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "discovery/*/*", PARTIAL_DISCOVERY_TAPESTRY_ITEMS);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "tapestry", TAPESTRY_ITEMS);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "discovery_event", DISCOVERY_EVENT_ITEMS);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "partner", PARTNERS_ITEMS);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "discovery_item/*", DISCOVERY_ITEM);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "update_cold_start", UPDATE_COLD_START);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "initial_tapestry", INITIAL_TAPESTRY_EVENT);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "discovery_item_volume_id/*", DISCOVERY_ITEM_VOLUME_ID);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "discovery_item_url", DISCOVERY_ITEM_BY_URL);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "demo", DEMO);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "reorder_cold_start", REORDER_COLD_START);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "reorder_discovery", REORDER_DISCOVERY);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "related_item/*", RELATED_ITEM);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "originated_tapestry_id", ORIGINATED_TAPESTRY_ID);
        sUriMatcher.addURI("com.garridex.providers.DiscoveryItemContentProvider", "originated_tapestry_id/*", ORIGINATED_TAPESTRY_ID_PARTIAL);
    }

    /**
     * Assigned in onCreate; every route reads or writes through it.
     */
    private SQLiteDatastore datastore;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the single-item routes set this count; bulk and age-based deletions still return 0
        // and send no broadcast.
        int dataDeleted = 0;
        switch (sUriMatcher.match(uri)) {
            case ALL_DISCOVERY_ITEMS:
                datastore.deleteAllDiscoveryItems();
                break;
            case TAPESTRY_ITEMS:
                //Empty selection deletes all, otherwise only older entries
                if (TextUtils.isEmpty(selection)) {
                    datastore.deleteAllTapestryEvents();
                } else {
                    // The selection string is handed to the datastore as is rather than used as a
                    // where clause here.
                    datastore.deleteOlderTapestryItems(selection);
                }
                break;
            case DISCOVERY_EVENT_ITEMS:
                //Empty selection deletes all, otherwise only older entries
                if (TextUtils.isEmpty(selection)) {
                    datastore.deleteAllDiscoveryEvents();
                } else {
                    datastore.deleteOlderDiscoveryEventItems(selection);
                }
                break;
            case DISCOVERY_ITEM:
                // The id is the last path segment, e.g. discovery_item/abc deletes item "abc".
                dataDeleted = datastore.deleteDiscoveryItemById(uri.getLastPathSegment());
                break;
            case DISCOVERY_ITEM_VOLUME_ID:
                dataDeleted = datastore.deleteDiscoveryItemByVolumeId(uri.getLastPathSegment());
                break;
            case DISCOVERY_ITEM_BY_URL:
                // The selection carries the URL itself; an empty one deletes nothing.
                if (!TextUtils.isEmpty(selection)) {
                    dataDeleted = datastore.deleteDiscoveryItemByURL(selection);
                }
                break;
            case ORIGINATED_TAPESTRY_ID:
                // A non-empty selection makes this route do nothing.
                if (TextUtils.isEmpty(selection)) {
                    datastore.deleteAllOriginatedTapestryIds();
                }
                break;
        }
        // Clients hear of removed items only when at least one row was reported deleted.
        if (dataDeleted > 0) {
            IntentBuilder.sendIntent(getContext(), "com.garridex.discovery.new_items_available", null, null);
        }
        return dataDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, matched or not, reports the same single-item type.
        return "vnd.android.cursor.item/com.garridex.content.DiscoveryItem";
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // An unmatched URI stores nothing, and every branch returns the given URI rather than one
        // for a new row.
        switch (sUriMatcher.match(uri)) {
            case ALL_DISCOVERY_ITEMS:
                datastore.insertDiscoveryItem(cv);
                break;
            case TAPESTRY_ITEMS:
                //If app in demo mode do not accept any insertions.
                if (!Utils.isInDemoMode(getContext().getContentResolver())) {
                    int dataChanged = 0;
                    datastore.insertTapestryItem(cv);

                    // Both values must be present in cv, since they are unboxed to int.
                    int tapestryType = cv.getAsInteger("tapestry_type");
                    int eventType = cv.getAsInteger("event_type");

                    // Event types 2 and 3 clear state tied to this tapestry id: for tapestry type
                    // 1 that is the preference keyed by the id, otherwise the stored discovery
                    // items that reference it.
                    if (eventType == 2 || eventType == 3) {
                        if (tapestryType == 1) {
                            // MODE_MULTI_PROCESS makes the platform check the file on disk for
                            // changes by other processes before this edit.
                            SharedPreferences prefs = getContext().getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
                            SharedPreferences.Editor prefEditor = prefs.edit();
                            prefEditor.remove(cv.getAsString("id"));
                            prefEditor.apply();
                        } else {
                            String tapestryId = cv.getAsString("id");
                            if (!TextUtils.isEmpty(tapestryId)) {
                                //Remove earlier discovery items inside db from same tapestry:
                                Cursor cursor = datastore.queryDiscoveryItemsWithTapestryItemReference(tapestryId);
                                // Items with an empty id are skipped but still counted below.
                                while (cursor.moveToNext()) {
                                    String id = cursor.getString(cursor.getColumnIndex("id"));
                                    if (!TextUtils.isEmpty(id)) {
                                        datastore.deleteDiscoveryItemById(id);
                                    }
                                }
                                // Drops the link rows for this tapestry id as well.
                                datastore.deleteDiscoveryOriginatedTapestryIdsByTapId(tapestryId);
                                //Set data to changed
                                dataChanged = cursor.getCount();
                                // getCount was read into dataChanged before closing; it counts
                                // every referencing row, including skipped ones, so one match is
                                // enough to broadcast.
                                cursor.close();
                            }
                        }
                    } else if (eventType == 1) {
                        //Also delete the discovery item with the same id.
                        dataChanged = datastore.deleteDiscoveryItemById(cv.getAsString("id"));
                    }
                    // A removal on either branch, e.g. eventType 1 deleting the one item with the
                    // event's id, sends the new-items broadcast.
                    if (dataChanged > 0) {
                        IntentBuilder.sendIntent(getContext(), "com.garridex.discovery.new_items_available", null, null);
                    }
                    // The push task is started on every accepted insert once configured, whether
                    // or not items changed.
                    SharedPreferences pref = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    if (pref.getBoolean("ConfigurationSet", false)) {
                        new TapestryPushRequestTask(getContext()).execute();
                    }
                }
                break;
            case DISCOVERY_EVENT_ITEMS:
                //If app in demo mode do not accept any insertions.
                if (!Utils.isInDemoMode(getContext().getContentResolver())) {
                    datastore.insertDiscoveryEventItem(cv);
                    // As on the tapestry routes, pushing starts only once "ConfigurationSet" is true.
                    SharedPreferences pref = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    if (pref.getBoolean("ConfigurationSet", false)) {
                        new DiscoveryPushRequestTask(getContext()).execute();
                    }
                }
                break;
            case PARTNERS_ITEMS:
                datastore.insertPartnersItem(cv);
                break;
            case INITIAL_TAPESTRY_EVENT:
                //If app in demo mode do not accept any insertions.
                if (!Utils.isInDemoMode(getContext().getContentResolver())) {
                    // cv is not passed on for this route.
                    datastore.insertInitialTapestryEvent();
                    //Try to push tapestry data right away.
                    SharedPreferences pref = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    if (pref.getBoolean("ConfigurationSet", false)) {
                        new TapestryPushRequestTask(getContext()).execute();
                    }
                }
                break;
            case DEMO:
                // Unlike the other routes, this one acts only in demo mode, and stores nothing
                // itself.
                if (Utils.isInDemoMode(getContext().getContentResolver())) {
                    new DiscoveryDemoTask(getContext()).execute();
                }
                break;
            case ORIGINATED_TAPESTRY_ID:
                // Partners, plain discovery items and these links are stored without the demo-mode
                // check.
                datastore.insertOriginatedTapestryIdItem(cv);
                break;
        }
        return uri;
    }

    @Override
    public boolean onCreate() {
        // Must be set here before any other call, since every route dereferences it.
        datastore = SQLiteDatastore.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case ALL_DISCOVERY_ITEMS:
                Utils.logWhenDebug("DiscoveryItemContentProvider", "Return all discovery");
                // When no discovery item is stored, the empty cursor is closed and the cold-start
                // list is returned instead.
                cursor = datastore.getAllDiscoveryCursor();
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    cursor = getColdStartCursor();
                }
                break;
            case PARTIAL_DISCOVERY_ITEMS:
                Utils.logWhenDebug("DiscoveryItemContentProvider", "Return discovery for:" + uri.getLastPathSegment());
                // The last segment is the tapestry id, e.g. discovery/t1 reads items for "t1",
                // with the same cold-start fallback.
                cursor = datastore.getTapestryDiscoveryCursor(uri.getLastPathSegment());
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    cursor = getColdStartCursor();
                }
                break;
            case DISCOVERY_ITEM:
                // Single-item lookups have no cold-start fallback.
                cursor = datastore.getDiscoveryItem(uri.getLastPathSegment());
                break;
            case DISCOVERY_ITEM_VOLUME_ID:
                cursor = datastore.getDiscoveryItemByVolumeID(uri.getLastPathSegment());
                break;
            case RELATED_ITEM:
                // A single "thumbnail" row comes back only when the last segment equals the stored
                // "CURRENT READ" id; otherwise the cursor has the column but no rows.
                SharedPreferences prefs = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                String currentReadTapestryID = prefs.getString("CURRENT READ","");
                cursor = new MatrixCursor(new String[]{"thumbnail"}, 1);
                if(currentReadTapestryID.equals(uri.getLastPathSegment())) {
                    ((MatrixCursor) cursor).addRow(new String[]{prefs.getString("CURRENT READ THUMBNAIL", "")});
                }
                break;
            case ORIGINATED_TAPESTRY_ID_PARTIAL:
                cursor = datastore.getOriginatedTapestryIds(uri.getLastPathSegment());
                break;
            default:
                // Also reached by PARTIAL_DISCOVERY_TAPESTRY_ITEMS and unmatched URIs, using only
                // the last segment: discovery/a/b reads tapestry "b", without the cold-start
                // fallback.
                cursor = datastore.getTapestryDiscoveryCursor(uri.getLastPathSegment());
                break;
        }
        return cursor;
    }

    /**
     * Returns the cold-start cursor even when empty; in that case the caller gets no rows now
     * while the fetch task runs.
     */
    private Cursor getColdStartCursor() {
        Utils.logWhenDebug("DiscoveryItemContentProvider", "No results found, using COLD START");
        Cursor cursor = datastore.getColdStartDiscoveryCursor();
        if (cursor.getCount() <= 0) {
            Utils.logWhenDebug("DiscoveryItemContentProvider", "No COLD START data found, fetching some...");
            GetColdStartRequestTask gcTask = new GetColdStartRequestTask(getContext());
            gcTask.resetLastColdStartCounter();
            gcTask.execute();
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        int result = 0;
        switch (sUriMatcher.match(uri)) {
            case UPDATE_COLD_START:
                // Ignores cv, selection and the arguments.
                result = datastore.markColdStartDiscoveryAsOld();
                break;
            case REORDER_COLD_START:
                //When moving cold start discovery items in browse
                if (selectionArgs != null && selectionArgs.length > 0) {
                    result = datastore.resetColdStartOrder(selectionArgs[0]);
                    break;
                }
                //Without arguments fall through to the next cases
            case REORDER_DISCOVERY:
                //When moving discovery items in browse page, the first argument tells which shelf to use.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    // With selection "s" and args {"x"} this calls resetDiscoveryOrder("s", "x");
                    // REORDER_COLD_START without arguments also lands here and, having none, falls
                    // once more to the default.
                    result = datastore.resetDiscoveryOrder(selection, selectionArgs[0]);
                    break;
                }
                //Without arguments fall through to a plain item update
            default:
                result = datastore.updateDiscoveryItem(selection, cv);
                break;
        }
        return result;
    }

}
