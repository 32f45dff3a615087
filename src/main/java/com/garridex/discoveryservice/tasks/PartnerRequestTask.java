/*
 * Refreshes the list of partners and their badge image sizes at most once a day, and saves the
 * server's discovery refresh interval. doRequest checks for a network, a signed-in user and the
 * LAST_PARTNER timestamp, then reads the settings. It then inserts one partner row per name
 * returned by the server. onPostExecute stores the new timestamp only when that succeeded.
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
import com.garridex.cache.api.KoboImageCache;
import com.garridex.content.Partner;
import com.garridex.content.User;
import com.garridex.discoveryservice.providers.SQLiteDatastore;
import com.garridex.providers.LiveContentRepository;
import com.garridex.webrequest.responsereader.xml.GetSettingsResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class PartnerRequestTask extends BaseRequestTask {

	private SharedPreferences prefs;

	public PartnerRequestTask(Context c) {
		super(c);
		prefs = c.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		 if(success) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putLong("LAST_PARTNER", System.currentTimeMillis());
			prefEditor.apply();
		}
	}

	@Override
	protected Boolean doRequest(Void... params) {
		if(isNetworkAvailable()) {
			try{
				User user = AccountUtil.getKoboUser(context);

				if(user != null) {

					long lastPartner = prefs.getLong("LAST_PARTNER", 0L);
					long currentTime = System.currentTimeMillis();

					// if theres has been enough time since last Partner
					if(currentTime - lastPartner >= DateUtils.DAY_IN_MILLIS) {					
						LiveContentRepository contentRepo = LiveContentRepository.getInstance(context);

						// perform request
						HashMap<String, String> settings = contentRepo.performGetSettingsRequest(user);

						String thumbnailBaseUrl = settings.get(GetSettingsResponseHandler.PARTNER_ICONS_BASE_URL);
										
						// Stored before the icon URL is checked, so the interval is saved even
						// when the partner list is not fetched.
						setDiscoveryDelay(settings.get(GetSettingsResponseHandler.DISCOVERY_REFRESH_INTERVAL));

						// Without the base URL no badge URLs can be built, so the run ends as a
						// failure and LAST_PARTNER stays unchanged.
						if(!TextUtils.isEmpty(thumbnailBaseUrl)) {
							ArrayList<String> list = contentRepo.performGetPartnersRequest(user);

							KoboImageCache imageCache = KoboImageCache.getInstance(context, 0);

							for(int i=0; i<list.size(); i++) {
								final String currentPartnerString = list.get(i);
								String partnerBadgeUrl = Partner.buildPartnerThumbnailUrl(currentPartnerString, thumbnailBaseUrl);

								Partner current = new Partner(currentPartnerString, partnerBadgeUrl);

								// Badges are scaled to a height of 50 only to record their size. A
								// partner whose image fails to load is still inserted, just
								// without dimensions.
								Bitmap bitmap = imageCache.getImageScaledToHeight(context, Uri.parse(partnerBadgeUrl), 50);

								if(bitmap != null) {
									current.setImageHeight(bitmap.getHeight());
	                current.setImageWidth(bitmap.getWidth());
	            }

	            resolver.insert(PARTNER_URI, SQLiteDatastore.toContentValue(current));
	        }
	        return true;
	    }	else {
	      Log.e("PartnerRequestTask", "Failed to get PartnerIconBaseURL");
	    }	
	} else{
	  Log.e("PartnerRequestTask", "PARTNER DATA IS STILL FRESH");
	}	
} else {
  Log.e("PartnerRequestTask", "user is null");
}
} catch (Exception e) {
  Log.e("PartnerRequestTask", "PartnerRequestTask failed", e);
}
// Reached when the user is missing, the data is still fresh, the base URL is empty or an exception
// was thrown.
return false;
} else {
  Log.e("PartnerRequestTask", "No Network Available");
  return false;
}
}

/**
 * Parses the interval as a long and saves it under the same key the settings map used. A null or
 * non-numeric value throws NumberFormatException, which is logged and leaves any earlier stored
 * interval in place.
 */
private void setDiscoveryDelay(String delay){
try {
  long delayLong = Long.parseLong(delay);

  SharedPreferences.Editor prefEditor = prefs.edit();
  prefEditor.putLong(GetSettingsResponseHandler.DISCOVERY_REFRESH_INTERVAL, delayLong);
  prefEditor.apply();
} catch (NumberFormatException e) {
  Log.e("PartnerRequestTask", "Invalid discovery interval", e);
}
}

}
