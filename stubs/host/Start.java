/*
 * The start: plays the host's part, as Android does on the device, with Robolectric standing in
 * for the device. It starts the stand-in web service, signs the reader in through a stand-in
 * account, registers the launcher's stand-in tapestries provider, then sends what the system,
 * launcher and reader app send, runs the service for each intent the receivers started, and prints
 * what the app's providers then hold. Run it with
 * `mvn -q test -Dtest=Start -Dmaven.test.redirectTestOutputToFile=false`, optionally with
 * -Dtapestry=<tapestry id> and -Dcatalog=<catalog file>.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.garridex.discoveryservice.WebServiceTestBase;
import com.garridex.discoveryservice.receivers.DiscoveryReceiver;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import launcher.TapestriesProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Start extends WebServiceTestBase {

    private final String tapestryId = System.getProperty("tapestry", "tapestry-1");

    @Override
    protected File catalog() {
        return new File(System.getProperty("catalog", "stubs/catalog.xml"));
    }

    @Test
    public void start() {
        Robolectric.setupContentProvider(TapestriesProvider.class, TapestriesProvider.AUTHORITY);
        ContentValues reading = new ContentValues();
        reading.put("guid", "reading-tapestry");
        reading.put("subject", "1");
        resolver.insert(TapestriesProvider.TAPESTRIES, reading);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent("com.kobobooks.android.ACTION_READER_LOGIN"));
        runStartedServices();

        Intent enter = new Intent("com.android.youilauncher.TAPESTRY_ENTER");
        enter.putExtra("com.android.youilauncher.TAPESTRY_GUID", tapestryId);
        app.sendBroadcast(enter);
        Intent refresh = new Intent().setComponent(new ComponentName(app, DiscoveryReceiver.class));
        refresh.putExtra("FROM_LAUNCHER", "FROM_LAUNCHER");
        refresh.putExtra("TAPESTRY_ID", tapestryId);
        app.sendBroadcast(refresh);
        Intent currentRead = new Intent("com.kobobooks.android.currentReadChangedAction");
        currentRead.putExtra("VOLUME", "vol-1");
        currentRead.putExtra("THUMBNAIL", base + "/images/120x180/vol-1.png");
        app.sendBroadcast(currentRead);
        runStartedServices();
        // the launcher's refresh waits for the discovery refresh interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(prefs().getLong("DiscoveryRefreshInterval", 180000)));

        List<Map<String, String>> discovery = rows("discovery");
        print("/discovery", discovery);
        print("/discovery/" + tapestryId, rows("discovery/" + tapestryId));
        Map<String, String> partners = new TreeMap<>();
        for (Map<String, String> row : discovery) {
            if (row.get("partner") != null) {
                partners.put(row.get("partner"), row.get("partner_thumbnail_url") + " "
                        + row.get("partner_thumbnail_width") + "x" + row.get("partner_thumbnail_height"));
            }
        }
        System.out.println("partners: " + partners);
        if (!discovery.isEmpty()) {
            Map<String, String> first = discovery.get(0);
            try (Cursor image = resolver.query(Uri.parse("content://com.garridex.cache.KoboImageCacheProvider"),
                    new String[] {first.get("image_width"), first.get("image_height")}, first.get("thumbnail_url"),
                    new String[] {"selectURI"}, null)) {
                image.moveToFirst();
                System.out.println("thumbnail of " + first.get("id") + ": " + image.getString(0));
            }
        }
    }

    private static void print(String path, List<Map<String, String>> rows) {
        System.out.println(path + ": " + rows.size() + " rows");
        for (Map<String, String> row : rows) {
            System.out.println("  " + row.get("id") + " \"" + row.get("title") + "\" type " + row.get("discovery_type")
                    + " cold start " + row.get("is_cold_start") + " image " + row.get("image_width") + "x"
                    + row.get("image_height") + " partner " + row.get("partner"));
        }
    }
}
