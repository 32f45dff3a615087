/*
 * Fetches discovery items for one or more tapestries and stores them through the content provider.
 * For each tapestry id, doRequest begins an enumeration with up to three attempts, gets one batch
 * of items, and ends the enumeration. It then issues the reorder update and stores each item that
 * has a loadable thumbnail, together with one link row for each originating tapestry. The task
 * succeeds once any tapestry got an enumeration id. onPostExecute sends the new-items broadcast
 * when the current tapestry saved by DiscoveryReceiver is among the requested ones or equals the
 * default id. It also renews that tapestry's expiry when the task was built to do so.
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
import com.garridex.content.OriginatedTapestryId;
import com.garridex.content.Partner;
import com.garridex.content.User;
import com.garridex.discoveryservice.cache.provider.KoboImageCacheProvider;
import com.garridex.discoveryservice.intents.IntentBuilder;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.providers.LiveContentRepository;
import com.garridex.util.Utils;

import java.util.List;

import org.apache.http.client.HttpResponseException;

/**
 *         The DiscoveryRequestTask handles the interaction with the API, and action related to the
 *         responses of the discovery. Specifically: - An asynchronous task to make the web request
 *         and retrieve the data for each tapestry - Post processing on the retrieved data (e.g.
 *         reading the image sizes, and storing the items in the content provider). - Post the
 *         completion wraps up the request by sending an intent, so any consumers of the retrieved
 *         data can pick it up.
 * 
 * 
 */
public class DiscoveryRequestTask extends BaseRequestTask {
    /**
     * Sent with each begin request as the requested batch size.
     */
    private int batchSize;
    /**
     * Every id here is fetched in doRequest and compared with the current tapestry in
     * onPostExecute.
     */
    private String[] tapestryIDArray;
    /**
     * Set only by the four-argument constructor, and used as the expiry key; the array constructor
     * leaves it null and updateRefreshInterval false, so no expiry is renewed.
     */
    private String tapestryID;
    private boolean updateRefreshInterval;
    
    /**
     * Defaults: a batch size of 50, the default tapestry id, and no expiry renewal.
     */
    public DiscoveryRequestTask(Context context) {
        this(context,50,"00000000-0000-0000-0000-000000000000",false);
    }
    
    public DiscoveryRequestTask(Context context, int batchSize, String tapestryID, boolean updateRefreshInterval) {
        // Delegates to the array constructor first, then sets the two fields only this form uses.
        this(context,batchSize, new String[] { tapestryID});
        this.updateRefreshInterval = updateRefreshInterval;
        this.tapestryID = tapestryID;
    }
    
    public DiscoveryRequestTask(Context context, int batchSize, String[] tapestryIdArray) {
        super(context);
        this.batchSize = batchSize;
        this.tapestryIDArray = tapestryIdArray;
    }

    @Override
    protected Boolean doRequest(Void... arg0) {
        boolean success = false;
        if (isNetworkAvailable()) {
            try {
                User user = AccountUtil.getKoboUser(context);
                if (user != null) {
                    LiveContentRepository contentRepo = LiveContentRepository.getInstance(context);
                    boolean enumerated = false;
                    for (String tapestryId : tapestryIDArray) {
                        String enumerationId = null;
                        // Up to three attempts; a null or empty enumeration id counts as a failure
                        // and is retried.
                        for (int i = 0; i < 3; ++i) {
                            enumerationId = contentRepo.performBeginDiscoveryRequest(user,
                                    batchSize, 0, tapestryId);
                            if (!TextUtils.isEmpty(enumerationId)) {
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(enumerationId)) {
                            enumerated = true;
                            List<DiscoveryItem> items = contentRepo
                                    .performGetNextDiscoveryRequest(user, enumerationId);
                            // The enumeration is ended right after a single getNext call, so each
                            // tapestry contributes one batch.
                            contentRepo.performEndDiscoveryRequest(user, enumerationId);

                            ImageCacheLRU imageCache = KoboImageCacheProvider
                                    .getImageCache(context.getApplicationContext());
                            
                            // Skipped for an empty batch; otherwise the tapestry id is the
                            // selection and the count the argument, for example "12" for twelve
                            // items.
                            if (items.size() > 0) {
                                this.resolver.update(REORDER_DISCOVERY_URI, null, tapestryId, new String[] { "" + items.size() });
                            }
                            
                            for (DiscoveryItem item : items) {
                                String imageUrl = item.getThumbnailUrl();
                                // Fetched items are marked not cold start, unlike the demo items.
                                item.setColdStart(false);
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    // The same icon substitution as DiscoveryDemoTask: the .ico is
                                    // stored as a partner keyed by its URL, and the item's
                                    // thumbnail becomes the default website icon.
                                    if (item.getDiscoveryType() == 7
                                            && imageUrl.endsWith(".ico")) {
                                        Utils.logWhenDebug("DiscoveryRequestTask", "Using ico as partner icon");
                                        Partner thePartner = new Partner(imageUrl, imageUrl);
                                        Bitmap bm = imageCache.getImageScaledToHeight(
                                                Uri.parse(imageUrl), 50);
                                        if (bm != null) {
                                            thePartner.setImageHeight(bm.getHeight());
                                            thePartner.setImageWidth(bm.getWidth());
                                            bm.recycle();
                                        }
                                        this.resolver.insert(PARTNER_URI,
                                                SQLiteDatastore.toContentValue(thePartner));

                                        item.setPartner(imageUrl);

                                        imageUrl = Partner.getWebsiteIconDefaultUrl();
                                        item.setThumbnailUrl(imageUrl);
                                    }
                                    try {
                                        // Only an item whose thumbnail yields a bitmap at height
                                        // 170 is stored; the rest are dropped.
                                        Bitmap bm = imageCache.getImageScaledToHeight(Uri.parse(imageUrl),170);
                                        if (bm != null) {
                                            item.setImageHeight(bm.getHeight());
                                            item.setImageWidth(bm.getWidth());
                                            bm.recycle();
                                            // An item arriving with order 0 is given the batch
                                            // size, so in a batch of 12 it gets order 12, while
                                            // other items keep the order the server sent.
                                            if (item.getOrder() == 0) {
                                                item.setOrder(items.size());
                                            }
                                            this.resolver.insert(DISCOVERY_URI,
                                                    SQLiteDatastore.toContentValue(item));
                                            List<String> originatedTapestryIds = item.getOriginatedTapestryIds();
                                            if (originatedTapestryIds != null && originatedTapestryIds.size() > 0) {
                                                for (String originatedId : originatedTapestryIds) {
                                                    // Each originating tapestry id is stored as its own
                                                    // row linked to this item's id.
                                                    OriginatedTapestryId ot = new OriginatedTapestryId(item.getId(),originatedId);
                                                    resolver.insert(ORIGINATED_TAPESTRY_ID_URI, SQLiteDatastore.toContentValue(ot));
                                                }
                                            }
                                        }
                                    } catch (HttpResponseException e) {
                                        // Only this item is skipped; any other exception ends the
                                        // run through the outer catch, and success stays false
                                        // even if an enumeration id was obtained.
                                        Log.e("DiscoveryRequestTask","Failed to retrieve image",e);
                                    }
                                }
                            }
                        } else {
                            Log.e("DiscoveryRequestTask",
                                    "DiscoveryRequestTask Failed.  Couldn't retrieve an enumerationId");
                        }
                    }
                    // True once any tapestry got an enumeration id, even if another got none or
                    // some items were dropped.
                    success = enumerated;
                } else {
                    Log.e("DiscoveryRequestTask", "user is null");
                }
            } catch (Exception e) {
                Log.e("DiscoveryRequestTask", "DiscoveryRequestTask failed", e);
            }
        } else {
            Log.e("DiscoveryRequestTask", "No Network Available");
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            SharedPreferences preferences = context.getSharedPreferences("preferences",
                    Context.MODE_MULTI_PROCESS);
            // Written by DiscoveryReceiver when a tapestry is entered.
            String currentTapestry = preferences.getString("CURRENT_TAPESTRY", null);

            if (!TextUtils.isEmpty(currentTapestry)) {
                for (String tid : tapestryIDArray) {
                    // The broadcast goes out at most once, whichever requested id matches first.
                    if (tid.equals(currentTapestry) || currentTapestry.equals("00000000-0000-0000-0000-000000000000")) {
                        Utils.logWhenDebug("DiscoveryRequestTask", "FINISHED PROCESSING DISCOVERY RESPONSE. SENDING INTENT");
                        IntentBuilder.sendIntent(context, "com.garridex.discovery.new_items_available", null, null);
                        break;
                    }
                }

            }

            // Moves the expiry stored under this tapestry id to one day from now, so
            // DiscoveryReceiver will not ask for another refresh of it until then.
            if (updateRefreshInterval && tapestryID != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                long newExpireTime = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
                prefEditor.putLong(tapestryID, newExpireTime);
                prefEditor.apply();
            } 
        } else {
            Log.e("DiscoveryRequestTask",
                    "DiscoveryRequestTask failed.  View previous logs for details");
        }
    }
}
