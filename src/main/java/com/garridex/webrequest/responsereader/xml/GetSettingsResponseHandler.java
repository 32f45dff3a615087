/*
 * Reads a get-settings response: the partner icon base URL and the refresh interval go into a map
 * keyed by the two public constants, while the default website icon URL goes to Partner's static
 * setter instead of the map.
 */
package com.garridex.webrequest.responsereader.xml;

import com.garridex.content.Partner;

import java.util.HashMap;

/**
 * 
 * This handler will parse the DiscoveryGetSettingsResponse
 *
 */
public class GetSettingsResponseHandler extends BaseResponseHandler implements IResponseHandler<HashMap<String, String>>  {
	
	public static String PARTNER_ICONS_BASE_URL = "PartnerIconsBaseURL";
	public static String DISCOVERY_REFRESH_INTERVAL = "DiscoveryRefreshInterval";
	
	private static String DISCOVERY_GET_SETTINGS_PATH = "/DiscoveryGetSettingsResponse/Settings/";
	private static String PARTNER_ICONS_BASE_URL_TAG = DISCOVERY_GET_SETTINGS_PATH + "DiscoverySettings/" + PARTNER_ICONS_BASE_URL;
	private static String DISCOVERY_REFRESH_INTERVAL_TAG = DISCOVERY_GET_SETTINGS_PATH + "DiscoverySettings/" + DISCOVERY_REFRESH_INTERVAL;
	private static String PARTNER_DEFAULT_WEBSITE_ICON_URL_TAG = DISCOVERY_GET_SETTINGS_PATH + "DiscoverySettings/DefaultIcons/DiscoveryDefaultIcon/URL";
	
	
	/**
	 * A setting missing from the response has no key in the map; a repeated one keeps its last
	 * value.
	 */
	private HashMap<String, String> results = new HashMap<String, String>();

	@Override
	protected void doCharacters(String path) {	
		super.doCharacters(path);
			
			if (PARTNER_ICONS_BASE_URL_TAG.equals(path)) {
				results.put(PARTNER_ICONS_BASE_URL, characters.toString());
			}
			else if (PARTNER_DEFAULT_WEBSITE_ICON_URL_TAG.equals(path))
			{
			    // Sets a value held by Partner rather than returned by getResult, so parsing alone
			    // changes it.
			    Partner.setWebsiteIconDefaultUrl(characters.toString());
			}
			else if (DISCOVERY_REFRESH_INTERVAL_TAG.equals(path))
			{
				results.put(DISCOVERY_REFRESH_INTERVAL, characters.toString());
			}			

	}

	@Override
	public HashMap<String, String> getResult() {		
		return results;
	}

}
