package com.garridex.discoveryservice.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Helper class to manage the creation of the discovery db
 */
public class DiscoveryItemDBOpenHelper extends SQLiteOpenHelper {

    public DiscoveryItemDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Method that creates the discovery, tapestry_events, discovery_events, partners and
     * discovery_originated_tapestry_ids tables and the deletion trigger in the db
     * @param db where the tables are going to be created.
     */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All statements share one try, so a failure skips every later table and the trigger, and
		// is only logged.
		try {
			db.execSQL("create table discovery (" +
                    "id text primary key, " +
                    "discovery_type integer, " +
                    "image_height integer, " +
                    "image_width integer, " +
                    "item_order integer, "+     //For saving current order in browse COLDSTART items
                    "created_date text, " +
                    "description text, " +
                    "source text, " +
                    "originated_tapestry_ids text, " + //ID separated by comma
                    "tapestry_parent_id text, " +
                    "title text, " +
                    "user_state text, " +
                    "partner text, " +
                    "url text, " +
                    "thumbnail_url text, " +
                    "is_old integer, " +
                    "is_cold_start integer, " +
                    "author text, " +
                    "price text, " +
                    "currency_code text, " +
                    "rating text, " +
                    "rating_count text, " +
                    "volume_id text, " +
                    "artist text, " +               //For Music
                    "released_year text, " +        //For Music
                    "album text, " +                //For Music
                    "artist_id text, " +               //For Music
                    "album_id text, " +                //For Music
                    "track_id text)");                //For Music
			db.execSQL("create table tapestry_events (local_key integer primary key AUTOINCREMENT, id text, created_date text, "
                    + "modified_date text, parent_id text, description text, partner text, position_height integer, position_width integer, "
                    + "position_x integer, position_y integer, tapestry_type integer, event_type integer, originated_tapestry_ids " +
                    "text, artist text, released_year text, album text, url text, volume_id text, _text text, " +
                    "chapter_path text, end_offset text, end_path text, start_offset text, start_path text, " +
                    "author text, author_url text, html text, provider text, provider_url text, thumbnail_url text, " +
                    "type text, title text)");
            db.execSQL("create table discovery_events (local_key integer primary key AUTOINCREMENT, discovery_item_id text, "
                    + "event_type integer, timestamp long, text1 text,text2 text)");
            db.execSQL("create table partners (partner text primary key, partner_thumbnail_url text, partner_thumbnail_height integer, partner_thumbnail_width integer)");
            // The composite key lets each (id, tapestry id) pair be stored once; inserting a
            // duplicate pair fails.
            db.execSQL("create table discovery_originated_tapestry_ids (id text, originated_tapestry_ids text, PRIMARY KEY(id,originated_tapestry_ids))");
            // Deleting a discovery row first removes its link rows, keeping this table in step
            // with discovery.
            db.execSQL("create trigger discovery_deletion_original_tapestry_ids_trigger before delete on discovery " +
                    "for each row begin " +
                    "delete from discovery_originated_tapestry_ids where discovery_originated_tapestry_ids.id=old.id;" +
                    "end;");
		} catch (SQLException ex) {
			Log.e("DISCOVERY SERVICE", "FAILED TO CREATE TABLES", ex);
		}
	}

	/**
	 * Method that alters the database table columns depending on the new version.
	 * @param db is the data base that is being upgraded
	 * @param oldVersion is the previous version of database
	 * @param newVersion is the future version  of the database
     */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("DiscoveryItemDBOpenHelper", "Upgrading from version " +
				oldVersion + " to " +
				newVersion);

		// A downgrade or the same version changes nothing.
		if (oldVersion >= newVersion) return;
		// The cases have no break, so each step falls through to the next. From 16 all four steps
		// run; from 18 only 19 and 20. Versions below 16 match no case and stay unchanged.
		switch(oldVersion) {
			case 16:
				upgradeToVer17(db);
            case 17:
                upgradeToVer18(db);
            case 18:
                upgradeToVer19(db);
			case 19:
				upgradeToVer20(db);
		}
	}

	private void upgradeToVer17(SQLiteDatabase db){
		try {
			//Add a column for order to be able to reorder the cold start data:
			db.execSQL("alter table discovery add column item_order int");
			// Existing rows would otherwise hold NULL in the new column.
			db.execSQL("update discovery set item_order = 0");
	} catch (Exception ex){
		Log.e("DiscoveryItemDBOpen", "onUpgradeToVer17 error", ex);
	}
	}
    private void upgradeToVer18(SQLiteDatabase db) {
        try {
            //Add artist, album and track id columns:
            db.execSQL("alter table discovery add column artist_id text");
            db.execSQL("alter table discovery add column album_id text");
            db.execSQL("alter table discovery add column track_id text");
        } catch (Exception ex){
            Log.e("DiscoveryItemDBOpen", "onUpgradeToVer18 error", ex);
        }
    }

    private void upgradeToVer19(SQLiteDatabase db) {
        try {
            //Add a second text column to the discovery events:
            db.execSQL("alter table discovery_events add column text2 text");
        } catch (Exception ex) {
            Log.e("DiscoveryItemDBOpen", "onUpgradeToVer19 error", ex);
        }
    }

    private void upgradeToVer20(SQLiteDatabase db) {
        try {
            // Must match the DDL in onCreate, so upgraded and fresh databases have the same
            // schema.
            db.execSQL("create table discovery_originated_tapestry_ids (id text, originated_tapestry_ids text, PRIMARY KEY(id,originated_tapestry_ids))");
            db.execSQL("create trigger discovery_deletion_original_tapestry_ids_trigger before delete on discovery " +
                    "for each row begin " +
                    "delete from discovery_originated_tapestry_ids where discovery_originated_tapestry_ids.id=old.id;" +
                    "end;");
            // Backfills the link table from the comma-separated column. "t1,t2" on item "d" yields
            // the rows (d,t1) and (d,t2).
            Cursor cursor = db.rawQuery("SELECT id,originated_tapestry_ids FROM discovery", null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String originatedIds = cursor.getString(cursor.getColumnIndex("originated_tapestry_ids"));
                if (!TextUtils.isEmpty(originatedIds)) {
                    // The split does not trim, so "t1, t2" stores " t2" with a leading space. A
                    // repeated id in one list violates the key and is stored once.
                    String[] ids = originatedIds.split(",");
                    for (int i = 0; i < ids.length; i++) {
                        //For each originated tapestry item fill the new discovery_originated_tapestry_ids
                        try {
                            db.execSQL("INSERT INTO discovery_originated_tapestry_ids VALUES (?,?)", new Object[]{id, ids[i]});
                        } catch (SQLiteConstraintException ex) {
                            // The pair is already stored; the backfill goes on.
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("DiscoveryItemDBOpen", "onUpgradeToVer20 error", ex);
        }
    }
}
