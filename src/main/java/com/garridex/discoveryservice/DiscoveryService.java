/*
 * Background service that keeps discovery content fresh. Each start command checks marker extras
 * and, outside demo mode, runs the matching branches on a pool thread. Boot and first-run setup
 * clear old discovery and partner rows, and boot also arms a daily alarm that refreshes partners
 * and cold-start content. A current-read change writes tapestry events and remembers the new event
 * id in preferences. Launcher requests post discovery fetches to a main-thread Handler.
 */
package com.garridex.discoveryservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.garridex.content.TapestryEvent;
import com.garridex.discoveryservice.cache.provider.KoboImageCacheProvider;
import com.garridex.discoveryservice.intents.IntentBuilder;
import com.garridex.discoveryservice.providers.DiscoveryItemContentProvider;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.discoveryservice.tasks.DiscoveryRequestTask;
import com.garridex.discoveryservice.tasks.DiscoverySigninTask;
import com.garridex.discoveryservice.tasks.GetColdStartRequestTask;
import com.garridex.discoveryservice.tasks.PartnerRequestTask;
import com.garridex.util.Utils;
import com.garridex.webrequest.responsereader.xml.GetSettingsResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class DiscoveryService extends Service {

    /**
     * Delay in milliseconds before a non-urgent launcher fetch runs; 180000 is three minutes. It
     * is static, so each start overwrites it for all instances.
     */
    private static long DISCOVERY_INTERVAL = 180000;
    private static final Uri TAPESTRY_EVENT_URI =
            Uri.withAppendedPath(DiscoveryItemContentProvider.CONTENT_URI, "/tapestry");
    /**
     * Launcher-owned tapestry table, read only to find the reading tapestry's guid.
     */
    private static final Uri LAUNCHER_TAPESTRY_URI =
            Uri.parse("content://com.android.youilauncher.settings/tapestries");
    /**
     * Created on the first start command, which runs on the main thread, so posted runnables run
     * there too.
     */
    private Handler discoveryHandler;
    private SharedPreferences prefs;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (discoveryHandler == null) {
            discoveryHandler = new Handler();
        }

        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Moves start() off the main thread so database, provider and cursor work does not block
        // the caller.
        new AsyncTask<Boolean, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                start(intent);
                return true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

        // Sticky: after the process is killed, the system may restart the service with a null
        // intent, which start() tolerates.
        return START_STICKY;
    }

    /**
     * Each extra is tested only for presence, never for its value, and several may be set at once,
     * so one intent can run several branches below in order.
     */
    private void start(Intent intent) {
        String fromOOB = null;
        String fromLauncher = null;
        String fromBoot = null;
        String fromDailyAlarm = null;
        String fromCurrentReadChange = null;
        String ignoreDiscoveryInterval = null;

        KoboImageCacheProvider.getImageCache(getApplicationContext());

        // In demo mode nothing runs, not even the interval refresh.
        if(!Utils.isInDemoMode(getContentResolver())) {

            // The interval comes from stored settings and falls back to three minutes.
            DISCOVERY_INTERVAL = prefs.getLong(GetSettingsResponseHandler.DISCOVERY_REFRESH_INTERVAL, 180000);

            // A null intent leaves every marker null, so only the interval is refreshed.
            if (intent != null) {
                fromOOB = intent.getStringExtra("FROM_OOB");
                fromBoot = intent.getStringExtra("FROM_BOOT");
                fromLauncher = intent.getStringExtra("FROM_LAUNCHER");
                fromDailyAlarm = intent.getStringExtra("DAILY_ALARM");
                fromCurrentReadChange = intent.getStringExtra("CURRENT_READ_CHANGE");
                ignoreDiscoveryInterval = intent.getStringExtra("IGNORE_DISCOVERY_DELAY");
            }
            //If we're coming from a boot, we're gonna use this opportunity to clear the database of old
            // partner records. Then we'll set up the alarm.
            if (fromBoot != null) {
                SQLiteDatastore.getInstance(this).deleteOldDiscovery();
                SQLiteDatastore.getInstance(this).deleteOldPartners();
                setRecurringDiscoveryAlarm(this);
                Utils.logWhenDebug("DiscoveryService", "SENDING INITIAL DISCOVERY REFRESH");
                IntentBuilder.sendIntent(this, "com.garridex.discovery.new_items_available", null, null);
            }

            // First run clears the same rows as boot and then signs in, but it does not arm the
            // alarm.
            if (fromOOB != null) {
                SQLiteDatastore.getInstance(this).deleteOldDiscovery();
                SQLiteDatastore.getInstance(this).deleteOldPartners();
                new DiscoverySigninTask(this).execute();
            }

            // On boot, this marking runs after the deletes above.
            if (fromBoot != null || fromDailyAlarm != null) {
                Utils.logWhenDebug("DiscoveryService", "MARKING OLD DISCOVERY FOR DELETION");
                SQLiteDatastore.getInstance(this).markDiscoveryAsOld();
            }

            // The alarm intent also carries launcher extras, so a daily run also schedules the
            // launcher fetch below, which issues another partner request.
            if (fromDailyAlarm != null) {
                new PartnerRequestTask(this).execute();
                new GetColdStartRequestTask(this).execute();
            }

            if (fromCurrentReadChange != null) {
                String readingTapestryID = null;
                String currentVolumeID = intent.getStringExtra("VOLUME");
                String previousVolumeID = intent.getStringExtra("PREV_VOLUME");
                String thumbnail = intent.getStringExtra("THUMBNAIL");
                ContentResolver cr = getContentResolver();

                //get id of reading tapestry
                Cursor cursor = cr.query(LAUNCHER_TAPESTRY_URI, null, "subject=?", new String[]{"1"}, null);
                // With no cursor or no matching rows, readingTapestryID stays null and neither
                // event below is written.
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        readingTapestryID = cursor.getString(cursor.getColumnIndex("guid"));
                    }
                    cursor.close();
                }

                // Id of the last current-read event saved by setLastReadTapestryEventId. It is
                // empty before the first change, so the type-2 event is skipped then.
                String previousCurrentReadTapestryID = prefs.getString("CURRENT READ", "");
                if (previousVolumeID != null && readingTapestryID != null && !TextUtils.isEmpty(previousCurrentReadTapestryID)) {
                    TapestryEvent tapestryEvent = new TapestryEvent();
                    tapestryEvent.setEventType(2);
                    tapestryEvent.setParentId(readingTapestryID);
                    // Targets the stored event id; the previous volume id is only checked for
                    // presence.
                    tapestryEvent.setId(previousCurrentReadTapestryID);
                    cr.insert(TAPESTRY_EVENT_URI, SQLiteDatastore.toContentValue(tapestryEvent));
                }
                //insert new event
                if (currentVolumeID != null && readingTapestryID != null) {
                    // A fresh id for each change, saved below so the next change can refer back to
                    // this event.
                    String currentID = UUID.randomUUID().toString();
                    TapestryEvent tapestryEvent = new TapestryEvent();
                    tapestryEvent.setEventType(1);
                    tapestryEvent.setTapestryType(4);
                    tapestryEvent.setId(currentID);
                    tapestryEvent.setParentId(readingTapestryID);
                    tapestryEvent.setPartner("None");
                    // The pattern writes a literal Z, so the zone is forced to UTC to make the
                    // text true; created and modified share one instant.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String formattedDate = sdf.format(new Date());
                    tapestryEvent.setCreatedDate(formattedDate);
                    tapestryEvent.setModifiedDate(formattedDate);
                    tapestryEvent.setX(0);
                    tapestryEvent.setY(0);
                    tapestryEvent.setWidth(0);
                    tapestryEvent.setHeight(0);
                    tapestryEvent.setDescription("CURRENT READ");
                    tapestryEvent.setVolumeId(currentVolumeID);
                    // Preferences are updated only when this insert ran, so a skipped event leaves
                    // the old id in place.
                    cr.insert(TAPESTRY_EVENT_URI, SQLiteDatastore.toContentValue(tapestryEvent));
                    //update shared prefs
                    setLastReadTapestryEventId(currentID, thumbnail);
                }
            }

            // Needs a single tapestry id or an id array; BATCH_SIZE defaults to 50, and the daily
            // alarm sends 75.
            if (fromLauncher != null && intent != null) {
                final String tapestryId = intent.getStringExtra("TAPESTRY_ID");
                final String[] tapestryIdArray = intent.getStringArrayExtra("TAPESTRY_ID_ARRAY");
                final int batchSize = intent.getIntExtra("BATCH_SIZE", 50);
                final String ignoreInterval = ignoreDiscoveryInterval;

                if (tapestryId != null || tapestryIdArray != null) {

                    Runnable discoveryRunnable = new Runnable() {
                        @Override
                        public void run() {
                            new PartnerRequestTask(DiscoveryService.this).execute();
                            // A single id wins when both extras are present, and only that path
                            // passes the ignore-interval flag.
                            if (tapestryId != null) {
                                new DiscoveryRequestTask(DiscoveryService.this, batchSize, tapestryId, ignoreInterval != null)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new DiscoveryRequestTask(DiscoveryService.this, batchSize, tapestryIdArray)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    };

                    // Stale tapestries go ahead of anything queued; otherwise the fetch waits the
                    // interval. Posted runnables are never removed, so each start adds another
                    // pending fetch.
                    if (ignoreDiscoveryInterval != null) {
                        Utils.logWhenDebug("DiscoveryService", "TAPESTRY IS STALE, GETTING NEW DISCOVERY ITEMS");
                        discoveryHandler.postAtFrontOfQueue(discoveryRunnable);
                    } else {
                        discoveryHandler.postDelayed(discoveryRunnable, DISCOVERY_INTERVAL);
                        Utils.logWhenDebug("DiscoveryService", "Discovery alarm to activate in :" + DISCOVERY_INTERVAL + " ms!");
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only start intents drive the service.
        return null;
    }

    private void setRecurringDiscoveryAlarm(Context context) {
        Intent alarmIntent = new Intent(context, DiscoveryService.class);
        alarmIntent.putExtra("FROM_LAUNCHER", "FROM_LAUNCHER");
        alarmIntent.putExtra("TAPESTRY_ID", "00000000-0000-0000-0000-000000000000");
        alarmIntent.putExtra("BATCH_SIZE", 75);
        alarmIntent.putExtra("DAILY_ALARM", "DAILY_ALARM");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each boot replaces
        // the earlier alarm rather than adding one.
        PendingIntent alarmServiceIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The trigger is an elapsed-realtime value of one day, so when set at boot it first fires
        // after about a day of uptime and then roughly daily, without waking a sleeping device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarmServiceIntent);
    }

    /**
     * Stores the id read back by the CURRENT READ lookup, plus the thumbnail; apply() writes to
     * disk asynchronously.
     */
    private void setLastReadTapestryEventId(String id, String thumbnail) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("CURRENT READ", id);
        prefEditor.putString("CURRENT READ THUMBNAIL", thumbnail);
        prefEditor.apply();
    }
}
