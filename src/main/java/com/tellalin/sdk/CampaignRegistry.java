/*
 * Keeps one AdSession per screen name in a lazily created process-wide instance; putting a session
 * under an existing name replaces the old one, and unknown names return null.
 */
package com.tellalin.sdk;

import com.tellalin.sdk.models.AdSession;

import java.util.LinkedHashMap;
import java.util.Map;

public class CampaignRegistry {
	private Map<String, AdSession> campaigns = new LinkedHashMap<String, AdSession>();
	private static CampaignRegistry instance;

	public synchronized static CampaignRegistry getInstance() {
		if(instance == null) {
			instance = new CampaignRegistry();
		}
		return instance;
	}

	public AdSession getCampaign(String screenName) {
		return campaigns.get(screenName);
	}

	public void putCampaign(String screenName, AdSession adSession) {
		campaigns.put(screenName, adSession);
	}
}
