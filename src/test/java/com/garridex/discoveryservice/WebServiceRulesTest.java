/*
 * Checks rules shared by the app's request tasks. An empty discovery table leads to a single
 * cold-start fetch. Recent LAST_COLD_START and LAST_PARTNER times make the tasks skip their
 * requests. A 401 answer drops the stored token, so the request after it signs in again. A failed
 * configuration request stops a task before any sign-in.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.discoveryservice.tasks.GetColdStartRequestTask;
import com.garridex.discoveryservice.tasks.PartnerRequestTask;
import com.garridex.webrequest.WebRequester;

import org.junit.Test;

public class WebServiceRulesTest extends WebServiceTestBase {

    @Test
    public void anEmptyDiscoveryFetchesColdStartOnce() {
        assertEquals(0, rows("discovery").size());
        // The cold-start fetch is only expected to have happened after the main looper runs its
        // queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts("com.garridex.discovery.new_items_available"));
        // no settings yet: the .ico item's default icon is the built-in one, which can't be had
        // here, so only that item is left out
        assertEquals(2, rows("discovery").size());
        assertTrue(prefs().getLong("LAST_COLD_START", 0) > 0);
        // The whole fetch needs one sign-in and one configuration request.
        assertEquals(1, service.authentications());
        assertEquals(1, service.configurationRequests());
    }

    @Test
    public void freshColdStartAndPartnersSkipTheirRequests() {
        long now = System.currentTimeMillis();
        // With both times set to now, both tasks treat their data as fresh. No cold-start rows, no
        // refresh interval and no sign-in may follow.
        prefs().edit().putLong("LAST_COLD_START", now).putLong("LAST_PARTNER", now).commit();
        new GetColdStartRequestTask(app).execute();
        new PartnerRequestTask(app).execute();

        assertEquals(0, SQLiteDatastore.getInstance(app).getColdStartDiscoveryCursor().getCount());
        assertFalse(prefs().contains("DiscoveryRefreshInterval"));
        assertEquals(0, service.authentications());
    }

    @Test
    public void anUnauthorizedAnswerDropsTheTokenAndTheNextRequestSignsInAgain() {
        new PartnerRequestTask(app).execute();
        assertEquals(1, service.authentications());
        // revokeTokens clears the service's token map, so the token the app already holds now gets
        // a 401. LAST_PARTNER is reset and the interval removed so that the next task runs and its
        // outcome can be seen.
        service.revokeTokens();
        prefs().edit().putLong("LAST_PARTNER", 0).remove("DiscoveryRefreshInterval").commit();

        new PartnerRequestTask(app).execute();
        // The rejected request stores no interval and does not sign in again itself, so the
        // sign-in count stays at 1.
        assertFalse(prefs().contains("DiscoveryRefreshInterval"));
        assertEquals(1, service.authentications());

        new PartnerRequestTask(app).execute();
        // With its token dropped, the following task signs in again (count 2) and stores the
        // refresh interval from the settings.
        assertEquals(180000L, prefs().getLong("DiscoveryRefreshInterval", 0));
        assertEquals(2, service.authentications());
    }

    @Test
    public void aFailedConfigurationRequestRunsNoTaskRequest() {
        // Points the configuration request at a path that DiscoveryWebService does not answer as a
        // configuration, so the request gets an error status.
        System.setProperty(WebRequester.CONFIGURATION_URL_PROPERTY, base + "/NoConfiguration");
        new GetColdStartRequestTask(app).execute();

        assertFalse(prefs().getBoolean("ConfigurationSet", false));
        assertEquals(0, service.authentications());
        assertEquals(0, SQLiteDatastore.getInstance(app).getColdStartDiscoveryCursor().getCount());
    }
}
