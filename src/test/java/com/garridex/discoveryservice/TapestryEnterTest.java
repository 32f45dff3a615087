/*
 * Sends the launcher's tapestry-enter broadcast and runs the services it starts. On a first visit
 * the app records the current tapestry and an expiry about a day ahead without contacting the
 * service. An expiry already in the past makes the entry fetch that tapestry's items at once,
 * announce them and set a new expiry.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class TapestryEnterTest extends WebServiceTestBase {

    private void enter(String tapestryId) {
        Intent enter = new Intent("com.android.youilauncher.TAPESTRY_ENTER");
        enter.putExtra("com.android.youilauncher.TAPESTRY_GUID", tapestryId);
        app.sendBroadcast(enter);
        runStartedServices();
    }

    @Test
    public void firstVisitSetsTheExpiryAndAStaleOneRefreshesAtOnce() {
        enter("tapestry-1");
        assertEquals("tapestry-1", prefs().getString("CURRENT_TAPESTRY", null));
        long expiry = prefs().getLong("tapestry-1", 0);
        // 86000000 ms is just under one day, so the expiry must lie at least about a day past now.
        assertTrue(expiry > System.currentTimeMillis() + 86000000L);
        assertEquals(0, service.configurationRequests());

        // An expiry of 1 ms after the epoch is long past, so the next entry must refresh: two rows
        // for tapestry-1, one new-items broadcast and a renewed expiry.
        prefs().edit().putLong("tapestry-1", 1L).commit();
        enter("tapestry-1");
        assertEquals(2, rows("discovery/tapestry-1").size());
        assertEquals(1, broadcasts("com.garridex.discovery.new_items_available"));
        assertTrue(prefs().getLong("tapestry-1", 0) > System.currentTimeMillis() + 86000000L);
    }
}
