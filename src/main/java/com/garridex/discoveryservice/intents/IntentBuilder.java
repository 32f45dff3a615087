package com.garridex.discoveryservice.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Util class to send broadcast intents from the discovery data-base
 */
public class IntentBuilder {

    /**
     * Sends a broadcast by using the method sendBroadcast. The intent will have the given action and uri data if they are passed.
     * @param context is the context to be used.
     * @param action is the string representing the action the intent will have.
     * @param uri is the data to be added to the intent.
     * @param extras are the extras to be added to the intent, if not null.
     */
    public static void sendIntent(Context context, String action, Uri uri, Bundle extras) {
        Intent intent = new Intent(action);
        // A null uri leaves the intent without data.
        intent.setData(uri);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Only receivers holding the "com.garridex.discovery.USE_DISCOVERY" permission get this
        // broadcast.
        context.sendBroadcast(intent, "com.garridex.discovery.USE_DISCOVERY");
    }

}
