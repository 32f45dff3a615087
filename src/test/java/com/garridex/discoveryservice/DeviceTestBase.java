/*
 * Tests in this package extend this class and follow one pattern. They send a broadcast or write
 * through the provider, call runStartedServices to carry out what was started, then read results
 * with rows and broadcasts. setUpDevice clears the singletons before each test so that no
 * datastore, repository or cache instance carries over from an earlier one.
 */
package com.garridex.discoveryservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;


import com.garridex.cache.api.KoboImageCache;
import com.garridex.content.DiscoveryBookItem;
import com.garridex.content.Partner;
import com.garridex.discoveryservice.cache.provider.KoboImageCacheProvider;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.providers.LiveContentRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the tests: the app as its manifest joins it, the services that the
 * receivers start run, and the async tasks run in turn on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {

    /**
     * Every helper path is appended to this authority, so rows("discovery") queries this authority
     * plus /discovery.
     */
    protected static final Uri PROVIDER = Uri.parse("content://com.garridex.providers.DiscoveryItemContentProvider");

    protected Application app;
    protected ContentResolver resolver;

    @Before
    public void setUpDevice() {
        // Clearing these statics makes the next lookup build new instances bound to this test's
        // application and files, instead of reusing ones from an earlier test.
        ReflectionHelpers.setStaticField(SQLiteDatastore.class, "datastore", null);
        ReflectionHelpers.setStaticField(LiveContentRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(KoboImageCache.class, "instance", null);
        ReflectionHelpers.setStaticField(KoboImageCacheProvider.class, "lru", null);
        // Copies the default website icon URL back into the field read at run time, undoing any
        // change an earlier test made.
        ReflectionHelpers.setStaticField(Partner.class, "websiteIconDefaultUrl",
                ReflectionHelpers.getStaticField(Partner.class, "DEFAULT_WEBSITE_ICON_URL"));
        // Background work now runs inside execute on the calling thread, and only results posted
        // to the main looper wait for an idle call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /** Runs DiscoveryService for every intent started so far, and what their tasks start in turn. */
    protected void runStartedServices() {
        // Start ids count up from 1 across the loop.
        int startId = 0;
        // Idling first delivers the broadcasts queued on the main looper, so their receivers can
        // start services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each started intent is taken off the queue once. The loop stops only when a pass starts
        // nothing new, so a service that starts another service is followed through.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A new service instance is built, created and started for each intent, and none is
            // reused.
            Robolectric.buildService(DiscoveryService.class, intent).create().startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected Uri uri(String path) {
        return Uri.withAppendedPath(PROVIDER, path);
    }

    protected List<Map<String, String>> rows(String path) {
        List<Map<String, String>> rows = new ArrayList<>();
        // The cursor is closed after reading. Every column is read as a string, so numbers come
        // back as text such as "0" or "170", and null columns come back as null.
        try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Stores a book item through the provider, as the tasks do. */
    protected void insertItem(String id, String parentId, int order, boolean coldStart) {
        DiscoveryBookItem item = new DiscoveryBookItem();
        item.setId(id);
        item.setTapestryParentId(parentId);
        item.setOrder(order);
        item.setColdStart(coldStart);
        item.setUrl("https://store.example/" + id);
        item.setVolumeId("vol-" + id);
        // The millisecond field carries the order, so order 7 gives .007 and a lower order means
        // an older created date. Orders from 0 to 999 keep the three digits.
        item.setCreateDate(String.format("2026-12-01T00:00:00.%03dZ", order));
        // The item is converted by the datastore's own conversion, so the row matches what the
        // tasks write.
        resolver.insert(uri("discovery"), SQLiteDatastore.toContentValue(item));
    }

    protected int broadcasts(String action) {
        int count = 0;
        // Every broadcast sent since the test began is counted, so counts add up across the steps
        // of one test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
