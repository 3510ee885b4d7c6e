/*
 * Copies the provider, position, accuracy and time of a platform location into an immutable value
 * when it is created, so later changes to that location do not reach it. It then writes these
 * values as one fix element of the published location XML.
 */
package com.ralnevan.android.sdk;

import android.location.Location;

import org.jivesoftware.smack.util.StringUtils;

/**
 * One location fix: a copy of the values of an android.location.Location.
 */
final class LocationFix {
	
	private final String provider;
	private final double latitude;
	private final double longitude;
	private final Float accuracy;
	private final long time;
	
	private LocationFix(Location location) {
		provider = location.getProvider();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// Accuracy is kept as a null Float when the location has none, which makes appendElement
		// skip the accuracy element.
		accuracy = location.hasAccuracy() ? Float.valueOf(location.getAccuracy()) : null;
		time = location.getTime();
	}
	
	/**
	 * The fix of the given location, or null for a null location.
	 */
	static LocationFix fromLocation(Location location) {
		return location == null ? null : new LocationFix(location);
	}
	
	/**
	 * The time of the fix, in milliseconds since the epoch.
	 */
	public Long getTimestamp() {
		return Long.valueOf(time);
	}
	
	/**
	 * Writes {@code <fix type="..."><provider/><latitude/><longitude/><accuracy/><timestamp/></fix>};
	 * provider and accuracy are left out when the location had none.
	 */
	void appendXml(StringBuilder sb, String type) {
		// The type text is escaped before it goes into the attribute; the element values are
		// escaped by appendElement.
		sb.append("<fix type=\"").append(StringUtils.escapeForXML(type)).append("\">");
		LocationInfo.appendElement(sb, "provider", provider);
		LocationInfo.appendElement(sb, "latitude", latitude);
		LocationInfo.appendElement(sb, "longitude", longitude);
		LocationInfo.appendElement(sb, "accuracy", accuracy);
		LocationInfo.appendElement(sb, "timestamp", time);
		sb.append("</fix>");
	}
}
