package com.garridex.discoveryservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garridex.discoveryservice.tasks.DiscoveryPushRequestTask;
import com.garridex.discoveryservice.tasks.GetColdStartRequestTask;
import com.garridex.discoveryservice.tasks.PartnerRequestTask;
import com.garridex.discoveryservice.tasks.TapestryPushRequestTask;
import com.garridex.util.Utils;

/**
 * A BroadcastReceiver that starts the push and fetch tasks when a network connection is available,
 * the device is not in demo mode and the social discovery configuration has been set.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getActiveNetworkInfo returns null when no network is active, so the null check in the
        // condition below must come before isConnected.
        ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
        
        //Only run the tasks once the social discovery configuration has been set
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean configurationSet = preferences.getBoolean("ConfigurationSet", false);
        
        
        // All four conditions must hold. Each task is started by its own execute() and nothing
        // here waits for a result, so one task failing does not stop the others.
        if (activeNetwork != null && activeNetwork.isConnected() && (!Utils.isInDemoMode(context.getContentResolver())) && configurationSet) {
            new TapestryPushRequestTask(context).execute();
            new DiscoveryPushRequestTask(context).execute();
            new PartnerRequestTask(context).execute();
            new GetColdStartRequestTask(context).execute();            
        }
        
    }

    
}
