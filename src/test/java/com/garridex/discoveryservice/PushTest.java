/*
 * Checks how events inserted through the app's content resolver reach the web service. Tapestry
 * and discovery events go out with sequence ids that rise from the value kept in the shared
 * preferences, and pushed rows leave the datastore. Discovery events wait until the configuration
 * preferences exist. A push the service rejects leads to the sequence id being reset and the push
 * being sent once more. Event times are written in UTC. A connectivity broadcast starts pushes and
 * fetches only when the app is configured and a network is connected.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garridex.content.DiscoveryEvent;
import com.garridex.content.TapestryEvent;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.requests.RequestBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends WebServiceTestBase {

    private void configured() {
        // Stores the configuration flag and points both service URLs at the running test service,
        // which the tests treat as a finished configuration. commit() writes synchronously, so the
        // insert that follows already sees these values.
        prefs().edit().putBoolean("ConfigurationSet", true).putString("SocialDiscoveryURL", base)
                .putString("SocialAuthorizationURL", base).commit();
    }

    private ContentValues created(String id, String parentId) {
        // Event type 1 with tapestry type 4 is the combination the assertions expect the service
        // to record as a TapestryCreatedEvent.
        TapestryEvent event = new TapestryEvent();
        event.setEventType(1);
        event.setTapestryType(4);
        event.setId(id);
        event.setParentId(parentId);
        // The row goes through SQLiteDatastore.toContentValue, so it has the column layout the
        // tapestry provider expects on insert.
        return SQLiteDatastore.toContentValue(event);
    }

    @Test
    public void tapestryEventIsPushedAndItsParentRefreshed() {
        configured();
        resolver.insert(uri("tapestry"), created("node-1", "tapestry-1"));

        // The service records each event as "i:type#sequenceId". One entry numbered 1 means a
        // single push counted from an unset sequence id, and the stored id must then be 1.
        assertEquals(Arrays.asList("TapestryCreatedEvent#1"), service.events("TapestryService", USER_ID));
        assertEquals(0, SQLiteDatastore.getInstance(app).getTapestryEvents().size());
        assertEquals(1, prefs().getInt("TapestryEventSequenceId", -1));
        // Idling the main looper runs the queued work. Only after that is a service expected to
        // have been started with the parent tapestry id to refresh.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent refresh = shadowOf(app).peekNextStartedService();
        assertArrayEquals(new String[] {"tapestry-1"}, refresh.getStringArrayExtra("TAPESTRY_ID_ARRAY"));
    }

    @Test
    public void aRejectedPushResetsTheSequenceIdAndTriesOnceMore() {
        configured();
        // The service's last recorded id for this user is 0, so an event numbered 41 gets a 409,
        // because pushEvents accepts only last + 1. The app must then reset its id and resend the
        // event as #1, leaving 1 stored.
        prefs().edit().putInt("TapestryEventSequenceId", 40).commit();
        resolver.insert(uri("tapestry"), created("node-1", "tapestry-1"));

        assertEquals(Arrays.asList("TapestryCreatedEvent#1"), service.events("TapestryService", USER_ID));
        assertEquals(1, prefs().getInt("TapestryEventSequenceId", -1));
    }

    @Test
    public void discoveryEventWaitsForTheConfigurationThenIsPushedAndDeleted() {
        ContentValues rated = new ContentValues();
        rated.put("discovery_item_id", "book-1");
        rated.put("event_type", 4);
        rated.put("text1", "5");
        resolver.insert(uri("discovery_event"), rated);
        // Without configuration the event stays queued in the datastore, and no configuration or
        // sign-in request reaches the service.
        assertEquals(1, SQLiteDatastore.getInstance(app).getDiscoveryEvents().size());
        assertEquals(0, service.configurationRequests() + service.authentications());

        configured();
        // A sequence id of 0 makes the next push start at 1. The row queued earlier and the new
        // one are sent together as #1 and #2, both are deleted, and 2 is stored.
        prefs().edit().putInt("DiscoveryEventSequenceId", 0).commit();
        resolver.insert(uri("discovery_event"), rated);

        assertEquals(Arrays.asList("DiscoveryKeyedRatingEvent#1", "DiscoveryKeyedRatingEvent#2"),
                service.events("DiscoveryService", USER_ID));
        assertEquals(0, SQLiteDatastore.getInstance(app).getDiscoveryEvents().size());
        assertEquals(2, prefs().getInt("DiscoveryEventSequenceId", -1));
    }

    @Test
    public void discoveryEventTimesAreSentInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved off UTC so that any formatting in local time would show up in
        // the output.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // RequestBuilder keeps its singleton in the static field "instance". Clearing it makes
            // getInstance build a new one under the changed zone. Clearing it again in finally
            // keeps later tests from getting a builder created while the zone was GMT+05:00.
            ReflectionHelpers.setStaticField(RequestBuilder.class, "instance", null);
            DiscoveryEvent launched = new DiscoveryEvent();
            launched.setEventType(3);
            launched.setTimestamp(1765000000123L);
            String body = RequestBuilder.getInstance().buildDiscoveryEvents(Collections.singletonList(launched), 0);
            // The millisecond value must come out in UTC, with its .123 fraction and a Z suffix.
            // Formatting in GMT+05:00 would show an hour five later.
            assertTrue(body, body.contains("<Timestamp>2025-12-06T05:46:40.123Z</Timestamp>"));
        } finally {
            TimeZone.setDefault(zone);
            ReflectionHelpers.setStaticField(RequestBuilder.class, "instance", null);
        }
    }

    @Test
    public void connectivityStartsThePushesAndFetchesOnceConfigured() {
        // Inserting through the datastore bypasses the resolver insert that pushed at once in the
        // first test, so this push can only come from the connectivity broadcast.
        SQLiteDatastore.getInstance(app).insertTapestryItem(created("node-1", "tapestry-1"));
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        app.sendBroadcast(connected);
        // Before configuration the broadcast reaches neither the configuration service nor the
        // sign-in service.
        assertEquals(0, service.configurationRequests() + service.authentications());

        configured();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Once configured but with a disconnected active network, the broadcast still leads to no
        // sign-in.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(connected);
        assertEquals(0, service.authentications());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(connected);
        // Services the receiver started have to be run before the pushes and fetches they do can
        // be checked.
        runStartedServices();
        assertEquals(Arrays.asList("TapestryCreatedEvent#1"), service.events("TapestryService", USER_ID));
        // Three cold-start rows and a nonzero LAST_PARTNER show that the broadcast also ran the
        // cold-start fetch and the partner fetch.
        assertEquals(3, rows("discovery").size());
        assertEquals(true, prefs().getLong("LAST_PARTNER", 0) > 0);
    }
}
