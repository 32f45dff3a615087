/*
 * In demo mode, replaces the stored discovery items with demo data. It clears the discovery path,
 * fills the demo image cache, inserts one partner for each name in the partner demo file, and then
 * inserts each parsed demo item marked as cold start and sized from its cached thumbnail. Items
 * whose thumbnail yields no bitmap are left out. A new-items broadcast goes out early, after the
 * fifth stored item, and again from onPostExecute on success; outside demo mode doRequest does
 * nothing and returns false.
 */
package com.garridex.discoveryservice.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.garridex.cache.types.ImageCacheLRU;
import com.garridex.content.DiscoveryItem;
import com.garridex.content.Partner;
import com.garridex.discoveryservice.cache.provider.KoboImageCacheProvider;
import com.garridex.discoveryservice.intents.IntentBuilder;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.providers.LiveContentRepository;
import com.garridex.util.Utils;

import java.util.List;

import org.apache.http.client.HttpResponseException;

/***
 * 
 * Loads the demo partners and discovery items and stores them as cold start items.
 * 
 *
 */
public class DiscoveryDemoTask extends BaseRequestTask {
    /**
     * Base URL that Partner.buildPartnerThumbnailUrl combines with each partner name to build its
     * logo URL.
     */
    private static String THUMBNAIL_BASE_URL = "https://media-store.example/medias/partnericons/";

    public DiscoveryDemoTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doRequest(Void... arg0) {
        Boolean result = false;
        if (Utils.isInDemoMode(context.getContentResolver())) {
            try {

                // Runs before any demo item is inserted, so the rows written below are not mixed
                // with earlier ones.
                resolver.delete(DISCOVERY_URI, null, null);

                ImageCacheLRU imageCache = KoboImageCacheProvider.getImageCache(context.getApplicationContext());

                // Runs before any image lookup below, so the demo images are in the cache when
                // partner logos and item thumbnails are sized.
                LiveContentRepository.populateDemoImageCache();

                List<String> partnerNames = LiveContentRepository.parsePartnerDemoFile();

                for(int i = 0; i < partnerNames.size(); i++){
                    String partnerName = partnerNames.get(i);
                    String partnerLogo = Partner.buildPartnerThumbnailUrl(partnerName, THUMBNAIL_BASE_URL);

                    Partner thePartner = new Partner(partnerName, partnerLogo);
                    // The logo is scaled to a height of 50; when no bitmap comes back, the partner
                    // is still inserted, just without a size.
                    Bitmap bm = imageCache.getImageScaledToHeight(Uri.parse(partnerLogo), 50);
                    if (bm != null) {
                        thePartner.setImageHeight(bm.getHeight());
                        thePartner.setImageWidth(bm.getWidth());
                    }
                    resolver.insert(PARTNER_URI, SQLiteDatastore.toContentValue(thePartner));
                }

                List<DiscoveryItem> items = LiveContentRepository.parseDiscoveryDemoFile();
                Utils.logWhenDebug("DiscoveryDemoTask", "ITEMS PARSED RESULT SET:" + items.size());

                // Order values come only from items that are actually inserted, so they run 0, 1,
                // 2 and so on without gaps even when items are skipped.
                int count = 0;
                for (DiscoveryItem item : items) {
                    String imageUrl = item.getThumbnailUrl();

                    item.setColdStart(true);
                    
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // A type 7 item with an .ico thumbnail has that icon stored as a partner
                        // keyed by its own URL. The item is linked to that partner, and its
                        // thumbnail is switched to the default website icon, which is then what
                        // gets sized below.
                        if (item.getDiscoveryType() == 7
                                && imageUrl.endsWith(".ico")) {
                            Utils.logWhenDebug("DiscoveryDemoTask", "Using ico as partner icon");
                            Partner thePartner = new Partner(imageUrl, imageUrl);
                            Bitmap bm = imageCache.getImageScaledToHeight(Uri.parse(imageUrl), 50);
                            if (bm != null) {
                                thePartner.setImageHeight(bm.getHeight());
                                thePartner.setImageWidth(bm.getWidth());
                                bm.recycle();
                            }

                            resolver.insert(PARTNER_URI, SQLiteDatastore.toContentValue(thePartner));
                            item.setPartner(imageUrl);

                            imageUrl = Partner.getWebsiteIconDefaultUrl();
                            item.setThumbnailUrl(imageUrl);
                        }

                        try {
                            // Item thumbnails are scaled to a height of 170, and only an item that
                            // yields a bitmap is stored.
                            Bitmap bm = imageCache.getImageScaledToHeight(Uri.parse(imageUrl), 170);
                            if (bm != null) {
                                item.setImageHeight(bm.getHeight());
                                item.setImageWidth(bm.getWidth());
                                bm.recycle();

                                // Post-increment: the first stored item gets order 0 and leaves
                                // count at 1.
                                item.setOrder(count++);
                                resolver.insert(DISCOVERY_URI, SQLiteDatastore.toContentValue(item));
                                // Fires once, right after the fifth item is stored, so listeners
                                // can show early results while the rest are still being processed.
                                if (count == 5) {
                                    Utils.logWhenDebug("DiscoveryDemoTask", "STILL PROCESSING COLD START RESPONSE. SENDING INTENT");
                                    IntentBuilder.sendIntent(context, "com.garridex.discovery.new_items_available",  null, null);                               
                                }
                            }
                            

                        } catch (HttpResponseException e) {
                            // Only this item is skipped; any other exception ends the whole loop
                            // through the outer catch with result false, and items already
                            // inserted stay.
                            Log.e("LOG_TAG", "Failed to retrieve image", e);
                        }
                    }
                }
                result = true;
            } catch (Exception e) {
                result = false;
                Log.e("DiscoveryDemoTask", "DiscoveryDemoTask failed", e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Also false when the device is not in demo mode, so that case logs this error too.
        if (success) {
            Utils.logWhenDebug("DiscoveryDemoTask", "FINISHED PROCESSING DEMO DISCOVERY DATA. SENDING INTENT");
            IntentBuilder.sendIntent(context, "com.garridex.discovery.new_items_available",  null, null);
        } else {
            Log.e("DiscoveryDemoTask", "DiscoveryDemoTask failed.  View previous logs for details");
        }
    }
}
