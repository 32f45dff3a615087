/*
 * Abstract AsyncTask base for the discovery tasks: a subclass implements doRequest, which runs on
 * the background thread after doInBackground has made sure the social discovery configuration is
 * stored. Outside demo mode, while the "ConfigurationSet" flag in private preferences is false, it
 * fetches the configuration through WebRequester and saves the discovery URL, the authorization
 * URL and the flag. If that fetch yields null, the task returns false without ever calling
 * doRequest, and the next run tries again. The shared URIs are paths under
 * DiscoveryItemContentProvider that subclasses use for their inserts, updates and deletes.
 */
package com.garridex.discoveryservice.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.garridex.discoveryservice.providers.DiscoveryItemContentProvider;
import com.garridex.util.Utils;
import com.garridex.webrequest.RequestException;
import com.garridex.webrequest.WebRequester;
import com.garridex.webrequest.config.Configuration;
import com.garridex.webrequest.request.ConfigurationRequest;

/**
 * The Boolean result is what onPostExecute receives; the base onPostExecute ignores it, so
 * subclasses override it to react.
 */
public abstract class BaseRequestTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Kept for preference access and system services, both here and in subclasses.
     */
    protected Context               context;
    protected ContentResolver       resolver;

    /**
     * Subclasses insert discovery items here, and DiscoveryDemoTask also deletes through it.
     */
    protected static final Uri      DISCOVERY_URI                 = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/discovery");
    protected static final Uri TAPESTRY_EVENT_URI                = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/tapestry");
    /**
     * DiscoveryPushRequestTask deletes pushed events through this path.
     */
    protected static final Uri DISCOVERY_EVENT_URI               = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/discovery_event");


    protected static final Uri      INITIAL_TAPESTRY_EVENT_URI    = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/initial_tapestry");
    protected static final Uri      PARTNER_URI                   = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/partner");
    protected static final Uri      ORIGINATED_TAPESTRY_ID_URI    = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/originated_tapestry_id");
    protected static final Uri      OLD_COLD_START_URI            = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/update_cold_start");
    protected static final Uri      REORDER_COLD_START_URI        = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/reorder_cold_start");
    /**
     * DiscoveryRequestTask updates through this path, passing a tapestry id as the selection and
     * the new item count as its only argument.
     */
    protected static final Uri      REORDER_DISCOVERY_URI        = Uri.withAppendedPath(
                                                                          DiscoveryItemContentProvider.CONTENT_URI,
                                                                          "/reorder_discovery");
    protected static final Uri      DISCOVERY_DEMO_URI   = Uri.withAppendedPath(DiscoveryItemContentProvider.CONTENT_URI,
            "/demo");



    /**
     * The ContentResolver is taken once from the given context and reused for every provider call
     * in the subclasses.
     */
    public BaseRequestTask(Context context) {
        super();
        this.context = context;
        resolver = context.getContentResolver();

    }

    /**
     * Runs on the background thread, and its return value becomes the task result.
     */
    protected abstract Boolean doRequest(Void... args);

    @Override
    protected final Boolean doInBackground(Void... params) {
        // In demo mode no configuration is fetched but doRequest still runs, which
        // DiscoveryDemoTask relies on.
        if (!Utils.isInDemoMode(resolver)) {
            SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            boolean configurationSet = preferences.getBoolean("ConfigurationSet", false);
            if (!configurationSet) {
                Configuration configuration = getConfiguration(); 
                if (configuration == null) {
                    Log.d("BasePushRequestTask", "getting configuration failed");
                    // Returning here skips doRequest entirely, and the flag stays false, so the
                    // fetch is retried on the next run.
                    return false;
                }
    
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("SocialDiscoveryURL", configuration.getSocialDiscoveryUrl());
                editor.putString("SocialAuthorizationURL", configuration.getSocialAuthorizationUrl());
                // The flag is written together with both URLs, so the fetch happens only until a
                // configuration has been saved once.
                editor.putBoolean("ConfigurationSet", true);
                editor.apply(); //Asynchronous commit        
            }
        }
        return doRequest(params);
    }


    @Override
    protected void onPostExecute(Boolean result) {
    }


    /**
     * True only when there is an active network and it reports itself connected.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * This routine get the configuration from WebRequester to retrieve special URLS that are
     * related to Social.
     * 
     * @return Configuration The Configuration information from the server
     */
    private static Configuration getConfiguration() {

        // Fixed affiliate name and application version sent with every configuration request.
        final String AFFILIATE_NAME = "Kobo";
        final String APPLICATION_VERSION = "4.3";

        WebRequester requester = WebRequester.getInstance();
        requester.setApiVersion(WebRequester.MOBILE_API_VER_40);
        ConfigurationRequest confReq = new ConfigurationRequest();
        confReq.setAffiliateName(AFFILIATE_NAME);
        confReq.setPlatformID(Utils.getDevicePlatformID());
        confReq.setApplicationVersion(APPLICATION_VERSION);

        Configuration configuration = null;
        try {
            // A RequestException is logged and leaves configuration null, which doInBackground
            // treats as failure.
            configuration = requester.makeConfigurationRequest(confReq);
        } catch (RequestException e) {
            Log.e("BasePushRequestTask", "Error in ConfigRequest", e);
        }
        return configuration;
    }

}
