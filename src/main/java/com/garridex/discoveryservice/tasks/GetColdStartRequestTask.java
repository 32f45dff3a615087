/*
 * Downloads the server's cold start discovery items at most once a day and stores them locally
 * with their image sizes. doRequest checks for a network, a signed-in user and the LAST_COLD_START
 * timestamp, fetches the items, measures each thumbnail through the image cache and inserts the
 * items whose image loads. onPostExecute then saves the timestamp and broadcasts that new items
 * are available. That timestamp lives in the shared "preferences" file, so
 * resetLastColdStartCounter or clearing the file lets the next run through.
 */
package com.garridex.discoveryservice.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.garridex.account.AccountUtil;
import com.garridex.cache.types.ImageCacheLRU;
import com.garridex.content.DiscoveryItem;
import com.garridex.content.Partner;
import com.garridex.content.User;
import com.garridex.discoveryservice.cache.provider.KoboImageCacheProvider;
import com.garridex.discoveryservice.intents.IntentBuilder;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.providers.LiveContentRepository;
import com.garridex.util.Utils;

import java.util.List;

import org.apache.http.client.HttpResponseException;

public class GetColdStartRequestTask extends BaseRequestTask {

  private SharedPreferences prefs;

  public GetColdStartRequestTask(Context c) {
    super(c);
    prefs = c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // The timestamp is written only after a successful run, so a failed or skipped run leaves the
    // freshness window where it was.
    if (success) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putLong("LAST_COLD_START", System.currentTimeMillis());
      prefEditor.apply();

      Utils.logWhenDebug("GetColdStartRequestTask", "FINISHED PROCESSING COLD START RESPONSE. SENDING INTENT");
      IntentBuilder.sendIntent(context, "com.garridex.discovery.new_items_available", null, null);
    } else {
      Log.e("GetColdStartRequestTask", "GetColdStartRequestTask failed.  View previous logs for details");
    }
  }

  @Override
  protected Boolean doRequest(Void... params) {
    if (isNetworkAvailable()) {
      try {
        User user = AccountUtil.getKoboUser(context);

        if (user != null) {
          long lastColdStart = prefs.getLong("LAST_COLD_START", 0L);
          long currentTime = System.currentTimeMillis();

          // if theres has been enough time since lastColdStart
          if (currentTime - lastColdStart >= DateUtils.DAY_IN_MILLIS) {
            LiveContentRepository contentRepo = LiveContentRepository.getInstance(context);

            // perform request
            List<DiscoveryItem> discoveryItems = contentRepo.performGetColdStartItemsRequest(user);

            Utils.logWhenDebug("GetColdStartRequestTask", "RESULT SET:" + discoveryItems.size());

            ImageCacheLRU imageCache = KoboImageCacheProvider.getImageCache(this.context.getApplicationContext());

            if (discoveryItems.size() > 0) {
              // The item count goes to the provider as the only selection argument; this is
              // skipped when the server returned nothing.
              resolver.update(REORDER_COLD_START_URI, null, null, new String[]{"" + discoveryItems.size()});
            }

            // Counts stored items, not loop passes, so items skipped for a missing image don't
            // bring the early notification forward.
            int i = 0;
            for (DiscoveryItem item : discoveryItems) {
              String image = item.getThumbnailUrl();

              item.setColdStart(true);

              // Items with no thumbnail URL are never stored.
              if (!TextUtils.isEmpty(image)) {
                // A type 7 item with an .ico thumbnail is registered as a partner, using that icon
                // URL as both name and image. The item itself then shows the default website icon
                // instead.
                if ((item.getDiscoveryType() == 7) && image.endsWith(".ico")) {
                  Utils.logWhenDebug("DiscoveryRequestTask", "Using ico as partner icon");
                  Partner newPartner = new Partner(image, image);

                  Bitmap bitmap = imageCache.getImageScaledToHeight(Uri.parse(image), 50);

                  if (bitmap != null) {
                    newPartner.setImageHeight(bitmap.getHeight());
                    newPartner.setImageWidth(bitmap.getWidth());
                    bitmap.recycle();
                  }

                  resolver.insert(
                      PARTNER_URI,
                      SQLiteDatastore.toContentValue(newPartner));

                  item.setPartner(image);
                  image = Partner.getWebsiteIconDefaultUrl();
                  item.setThumbnailUrl(image);
                }

                // Only an HttpResponseException is caught here, so a failed image drops just that
                // item. Any other exception ends the whole run as a failure and leaves the items
                // already inserted in place.
                try {
                  Bitmap bitmap = imageCache.getImageScaledToHeight(Uri.parse(image), 170);

                  if (bitmap != null) {
                    item.setImageHeight(bitmap.getHeight());
                    item.setImageWidth(bitmap.getWidth());
                    bitmap.recycle();

                    // An item without an order is placed after the others, e.g. it gets order 12
                    // in a list of 12.
                    if (item.getOrder() == 0) {
                      item.setOrder(discoveryItems.size());
                    }
                    resolver.insert(
                        DISCOVERY_URI,
                        SQLiteDatastore.toContentValue(item));

                    i++;
                    // notify once the first few items are stored
                    if (i == 5) {
                      Utils.logWhenDebug("GetColdStartRequestTask", "STILL PROCESSING COLD START RESPONSE. SENDING INTENT");
                      IntentBuilder.sendIntent(context, "com.garridex.discovery.new_items_available", null, null);
                    }
                  }
                } catch (HttpResponseException e) {
                  Log.e("LOG_TAG", "Failed to retrieve image", e);
                }
              }
            }

            // Runs only after the loop finishes without an uncaught exception.
            resolver.update(OLD_COLD_START_URI, null, null, null);

            return true;
          } else {
            Log.e("GetColdStartRequestTask", "COLD START DATA IS STILL FRESH");
            return false;
          }
        } else {
          Log.e("GetColdStartRequestTask", "user is null");
        }
      } catch (Exception e) {
        Log.e("GetColdStartRequestTask", "GetColdStartRequestTask failed", e);
      }
      return false;
    } else {
      Log.e("GetColdStartRequestTask", "No Network Available");
      return false;
    }
  }

  /**
   * Setting 0 makes the next doRequest treat the data as at least a day old, since currentTime - 0
   * exceeds DAY_IN_MILLIS.
   */
  public void resetLastColdStartCounter() {
    SharedPreferences.Editor prefEditor = prefs.edit();
    prefEditor.putLong("LAST_COLD_START", 0L);
    prefEditor.apply();
  }
}
