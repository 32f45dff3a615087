/*
 * Sends the boot broadcast twice and runs the services it starts. The first boot must schedule one
 * alarm, announce new items and flag the oldest discovery row. The second boot must delete the
 * flagged row, keep the newer one and still leave a single alarm.
 */
package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class BootTest extends DeviceTestBase {

    /**
     * The broadcast only queues service starts, and the runStartedServices call is what carries
     * them out.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices();
    }

    @Test
    public void bootMarksDiscoveryPastAHundredOldAndDeletesItAtTheNextBoot() {
        // This creates 101 rows in one tapestry, with orders 0 to 100 and timestamps that grow
        // with the order, so item-0 is the oldest and item-100 the newest.
        for (int i = 0; i < 101; i++) {
            insertItem("item-" + i, "tapestry-1", i, false);
        }
        ContentValues partner = new ContentValues();
        partner.put("partner", "Gone Partner");
        resolver.insert(uri("partner"), partner);

        boot();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(1, broadcasts("com.garridex.discovery.new_items_available"));
        // item-0 has the oldest created date
        assertEquals("1", rows("discovery_item/item-0").get(0).get("is_old"));
        assertEquals("0", rows("discovery_item/item-100").get(0).get("is_old"));

        // The second boot removes the row flagged by the first, and the alarm count stays at one
        // rather than growing to two.
        boot();
        assertEquals(0, rows("discovery_item/item-0").size());
        assertEquals(1, rows("discovery_item/item-100").size());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
