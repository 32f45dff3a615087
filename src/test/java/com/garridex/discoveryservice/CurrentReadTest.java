/*
 * Sends current-read change broadcasts and checks two things. The first is the related item stored
 * under the id that preferences keep for the current read. The second is the tapestry events that
 * a change appends, namely one tied to the previous id and a new one for the reading tapestry. The
 * new event's created date must be written in UTC even when the default time zone is not UTC.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.garridex.content.TapestryEvent;
import com.garridex.discoveryservice.providers.SQLiteDatastore;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import launcher.TapestriesProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CurrentReadTest extends DeviceTestBase {

    /**
     * The work happens in the service that the broadcast starts, so the services are run before
     * anything is queried.
     */
    private void changeCurrentRead(String volume, String previousVolume, String thumbnail) {
        Intent change = new Intent("com.kobobooks.android.currentReadChangedAction");
        change.putExtra("VOLUME", volume);
        change.putExtra("PREV_VOLUME", previousVolume);
        change.putExtra("THUMBNAIL", thumbnail);
        app.sendBroadcast(change);
        runStartedServices();
    }

    @Test
    public void currentReadChangeClosesThePreviousEventAndOpensANewOne() throws Exception {
        // The tapestries provider is registered so that the row inserted next can be found. The
        // opened event's parent id, asserted below, comes from that row.
        Robolectric.setupContentProvider(TapestriesProvider.class, TapestriesProvider.AUTHORITY);
        ContentValues reading = new ContentValues();
        reading.put("guid", "reading-tapestry");
        reading.put("subject", "1");
        resolver.insert(TapestriesProvider.TAPESTRIES, reading);

        changeCurrentRead("vol-1", null, "file:///thumbs/vol-1.png");
        // The id of the current read's related item is kept under this key. The empty default
        // would make the row query below find nothing.
        String firstId = app.getSharedPreferences("preferences", 0).getString("CURRENT READ", "");
        assertEquals("file:///thumbs/vol-1.png", rows("related_item/" + firstId).get(0).get("thumbnail"));

        TimeZone zone = TimeZone.getDefault();
        // The second change runs under GMT+05:00 to show that the created date ignores the default
        // zone. The finally block restores the zone so later tests are not shifted.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            changeCurrentRead("vol-2", "vol-1", "file:///thumbs/vol-2.png");
        } finally {
            TimeZone.setDefault(zone);
        }
        String secondId = app.getSharedPreferences("preferences", 0).getString("CURRENT READ", "");
        // Changing the volume deletes the first related item.
        assertEquals(0, rows("related_item/" + firstId).size());
        assertEquals("file:///thumbs/vol-2.png", rows("related_item/" + secondId).get(0).get("thumbnail"));

        List<TapestryEvent> events = SQLiteDatastore.getInstance(app).getTapestryEvents();
        // Three events in all: index 1 carries the first id, and index 2 is the new event for
        // vol-2 under the reading tapestry.
        assertEquals(3, events.size());
        assertEquals(2, events.get(1).getEventType());
        assertEquals(firstId, events.get(1).getId());
        TapestryEvent opened = events.get(2);
        assertEquals(1, opened.getEventType());
        assertEquals(4, opened.getTapestryType());
        assertEquals("reading-tapestry", opened.getParentId());
        assertEquals("vol-2", opened.getVolumeId());
        // The created date must parse with this UTC pattern and lie within 60000 ms of now. A
        // local time written under GMT+05:00 would be five hours off and fail.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(utc.parse(opened.getCreatedDate()).getTime() - System.currentTimeMillis()) < 60000);
    }
}
