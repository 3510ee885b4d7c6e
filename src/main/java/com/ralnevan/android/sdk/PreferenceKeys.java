/*
 * Derives preference key names from a host name that is read lazily and cached in static fields.
 * Every getter first calls loadHost. While no host is set, loadHost reads the "HOST" entry of
 * "SdkPreferences", falling back to a fixed default, and builds each key by prefixing the host. If
 * setHost is given a non-null value before any getter, the stored host is never read and the other
 * keys keep their set values.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides the preference keys, which depend on the configured host.
 */
class PreferenceKeys {
	
	private static String host = null;
	private static String registrationKey = null;
	private static String locationUpdateKey = null;
	private static String statsKey = null;
	private static String statsDetailKey = null;
	private static SharedPreferences preferences = null;
	
	private static void initKeys(String host) {
		setHost(host);
		// Example: host h gives registration.h and locationupdate.h.
		setRegistrationKey("registration." + host);
		setLocationUpdateKey("locationupdate." + host);
		setStatsKey("stats." + host);
		setStatsDetailKey("stats." + host);
	}

	public static String getHost(Context context) {
		loadHost(context);
		return host;
	}
	
	public static void setHost(String host) {
		PreferenceKeys.host = host;
	}

	public static String getRegistrationKey(Context context) {
		loadHost(context);
		return registrationKey;
	}
	
	public static void setRegistrationKey(String registrationKey) {
		PreferenceKeys.registrationKey = registrationKey;
	}
	
	public static String getLocationUpdateKey(Context context) {
		loadHost(context);
		return locationUpdateKey;
	}
	
	public static void setLocationUpdateKey(String locationUpdateKey) {
		PreferenceKeys.locationUpdateKey = locationUpdateKey;
	}
	
	public static String getStatsKey(Context context) {
		loadHost(context);
		return statsKey;
	}
	
	public static void setStatsKey(String statsKey) {
		PreferenceKeys.statsKey = statsKey;
	}
	
	public static String getStatsDetailKey(Context context) {
		loadHost(context);
		return statsDetailKey;
	}
	
	public static void setStatsDetailKey(String statsDetailKey) {
		PreferenceKeys.statsDetailKey = statsDetailKey;
	}

	private static void loadHost(Context context) {
		
		if (host == null) {
			
			if (preferences == null) {
				// The preferences object is cached, so only the context of the first loading call
				// is used.
				preferences = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
			}
	    	initKeys(preferences.getString("HOST", "xmpp.push.example"));	
		}
	}
}
