/*
 * Boots the app, takes the saved intent of the alarm that boot scheduled, and starts it as the
 * alarm would when it fires. Against the stub web service, it checks that the daily run stores the
 * refresh interval, three discovery rows with partner badges and image sizes, and three new-items
 * broadcasts. Configuration is fetched once and one authentication covers every request.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;

public class DailyAlarmTest extends WebServiceTestBase {

    @Test
    public void dailyAlarmFetchesSettingsPartnersColdStartAndTheDefaultTapestry() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The intent is unwrapped from the next alarm's pending intent, so the test runs exactly
        // what the alarm would deliver.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The daily run reads the current tapestry from this preference. Its rows are queried
        // below under the same id.
        prefs().edit().putString("CURRENT_TAPESTRY", "00000000-0000-0000-0000-000000000000").commit();

        app.startService(alarm);
        runStartedServices();
        // The interval comes from the stub's settings response and is stored in milliseconds.
        assertEquals(180000L, prefs().getLong("DiscoveryRefreshInterval", 0));
        assertEquals(3, rows("discovery").size());
        // Advancing the main looper by the 180000 ms just stored lets the delayed work run before
        // the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180000));

        // the web site's .ico becomes its partner badge, and the item shows the default website icon
        Map<String, String> web = rows("discovery/00000000-0000-0000-0000-000000000000").get(0);
        assertEquals("web-1", web.get("id"));
        assertEquals(base + "/images/64x64/website.png", web.get("thumbnail_url"));
        assertEquals("170", web.get("image_width"));
        assertEquals(base + "/images/16x16/web-1.ico", web.get("partner"));
        assertEquals("50", web.get("partner_thumbnail_width"));
        assertEquals(3, broadcasts("com.garridex.discovery.new_items_available"));
        // the first task stored the configuration, and every request went out under one token
        assertEquals(1, service.configurationRequests());
        assertEquals(base, prefs().getString("SocialAuthorizationURL", null));
        assertEquals(1, service.authentications());
    }
}
