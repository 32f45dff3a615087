/*
 * Turns each received broadcast into an intent that starts DiscoveryService, with extras saying
 * why it was started. Each recognised action adds a marker extra and copies the extras that go
 * with it, and an unrecognised action still starts the service with no extras. On a tapestry-enter
 * action it stores the current tapestry id in shared preferences and keeps an expiry time under a
 * key equal to that tapestry id. Only once that expiry has passed does it add the launcher extras
 * that ask for a refresh which ignores the discovery delay.
 */
package com.garridex.discoveryservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.garridex.discoveryservice.DiscoveryService;

/**
 * A BroadcastReceiver that receives some intents related to the discovery service and starts the
 * discovery service.
 *
 */
public class DiscoveryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent discoveryIntent = new Intent(context, DiscoveryService.class);
        // The order of the checks matters: login and boot are tested first, and any intent
        // carrying a FROM_LAUNCHER extra takes the launcher branch before the current-read and
        // tapestry-enter actions are looked at.
        if ("com.kobobooks.android.ACTION_READER_LOGIN".equals(action)) {
            discoveryIntent.putExtra("FROM_OOB", "FROM_OOB");
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            discoveryIntent.putExtra("FROM_BOOT", "FROM_BOOT");
        } else if (intent.getStringExtra("FROM_LAUNCHER") != null) {
            discoveryIntent.putExtra("FROM_LAUNCHER",intent.getStringExtra("FROM_LAUNCHER"));
            discoveryIntent.putExtra("TAPESTRY_ID",intent.getStringExtra("TAPESTRY_ID"));
            // Falls back to a batch size of 50 when the broadcast carries none.
            discoveryIntent.putExtra("BATCH_SIZE",intent.getIntExtra("BATCH_SIZE",50));
            discoveryIntent.putExtra("DAILY_ALARM",intent.getStringExtra("DAILY_ALARM"));
        } else if ("com.kobobooks.android.currentReadChangedAction".equals(action)) {
            discoveryIntent.putExtra("CURRENT_READ_CHANGE","CURRENT_READ_CHANGE");
            discoveryIntent.putExtra("VOLUME",intent.getStringExtra("VOLUME"));
            discoveryIntent.putExtra("PREV_VOLUME",intent.getStringExtra("PREV_VOLUME"));
            discoveryIntent.putExtra("THUMBNAIL",intent.getStringExtra("THUMBNAIL"));
        }  else if ("com.android.youilauncher.TAPESTRY_ENTER".equals(action)) {
            String tapestryId = intent.getStringExtra("com.android.youilauncher.TAPESTRY_GUID");
            
            // Multi-process mode is used here, as in DiscoveryRequestTask, which reads
            // CURRENT_TAPESTRY and writes the same expiry keys.
            SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            
            //Saving the current Tapestry ID
            editor.putString("CURRENT_TAPESTRY",tapestryId);
                                
            // The tapestry id itself is the preference key, and 0 means it has never been seen.
            // For example, a first entry at time T stores T plus one day, a second entry two hours
            // later changes nothing, and an entry after that day has passed requests a refresh.
            long timeStamp = preferences.getLong(tapestryId, 0L);
            
            if (timeStamp == 0L) {
               //If timeStamp is 0, this is the first time the user is entering a tapestry. So we set the expiry to a day from now.
               editor.putLong(tapestryId, System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
            } else if (timeStamp < System.currentTimeMillis()) {
                // The stored expiry is not moved on this path; DiscoveryRequestTask writes a new
                // one under the same key after a successful fetch when it was built to renew it.
                discoveryIntent.putExtra("FROM_LAUNCHER","FROM_LAUNCHER");
                discoveryIntent.putExtra("TAPESTRY_ID",tapestryId);
                discoveryIntent.putExtra("BATCH_SIZE", intent.getIntExtra("BATCH_SIZE", 50));
                discoveryIntent.putExtra("IGNORE_DISCOVERY_DELAY", "IGNORE_DISCOVERY_DELAY");
            }

            // Saves CURRENT_TAPESTRY and any new expiry together, asynchronously.
            editor.apply();
            
        }
        
        // Reached for every broadcast, so the service also starts when no branch matched and no
        // extras were added.
        context.startService(discoveryIntent);
    }
}
