/*
 * Resets local discovery state for a newly signed-in user and then starts a fresh data load.
 * doRequest first pushes pending discovery and tapestry events synchronously. It then empties the
 * local tables and the shared "preferences" file. Last, it starts the partner and cold start
 * tasks, whose one-day freshness checks now pass because clearing the file removed their saved
 * timestamps.
 */
package com.garridex.discoveryservice.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garridex.providers.LiveContentRepository;
import com.garridex.util.Utils;

public class DiscoverySigninTask extends BaseRequestTask {

	public DiscoverySigninTask(Context c) {
		super(c);
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}

	@Override
	protected Boolean doRequest(Void... params) {
		
		try{
			// Need to push any left over discoveries before we delete
			new DiscoveryPushRequestTask(context).pushDiscoveryEvents();
			
			// Tapestry events are pushed here for the same reason, since TAPESTRY_EVENT_URI is
			// emptied just below.
			new TapestryPushRequestTask(context).pushTapestry();

			resolver.delete(DISCOVERY_URI, null, null);
			resolver.delete(DISCOVERY_EVENT_URI, null, null);
			resolver.delete(TAPESTRY_EVENT_URI, null, null);
			resolver.delete(ORIGINATED_TAPESTRY_ID_URI, null, null);

			// clear out the shared prefs
			SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.clear();
			prefEditor.apply();

      // Kept in its own try so a token failure is only logged and does not stop the follow-up
      // requests.
      try {
        LiveContentRepository.getInstance(this.context).clearAuthTokens();
      } catch (Exception e) {
        Log.e("DiscoveryCleanupTask", "clear auth tokens", e);
      }

			// request partners
			new PartnerRequestTask(context).execute();
			
			// pull cold start data
			Utils.logWhenDebug("DiscoveryService", "GETTING COLD START DATA");
			new GetColdStartRequestTask(context).execute();						

			return true;
		} catch (Exception e){
			Log.e("DiscoveryCleanupTask", "DiscoverySigninTask failed", e);
			return false;
		}
	}
}
