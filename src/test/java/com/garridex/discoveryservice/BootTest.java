package com.garridex.discoveryservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class BootTest extends DeviceTestBase {

    @Test
    public void bootSetsTheDailyAlarmAndAnnouncesItems() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedServices();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(1, broadcasts("com.garridex.discovery.new_items_available"));
    }
}
