/*
 * Holds one access point's BSSID and connected flag, for location reports written as XML and for
 * comparison through its summary.
 */
package com.ralnevan.android.sdk;

import java.util.Locale;

/**
 * A Wi-Fi access point, identified by its BSSID (compared without regard to case);
 * the current flag is not part of its identity.
 */
class WifiAccessPoint extends ComparableEntity {
	
	private String bssid;
	private boolean current;
	
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
	
	/**
	 * True for the access point the device is connected to.
	 */
	public void setCurrent(boolean current) {
		this.current = current;
	}
	
	@Override
	public String getSummary() {
		// Lowercasing with Locale.US gives the same summary for "AA:BB" and "aa:bb" in any device
		// locale. The current flag is left out of the summary.
		String id = bssid == null ? null : bssid.toLowerCase(Locale.US);
		return "WifiAccessPoint[bssid=" + id + "]";
	}
	
	/**
	 * Writes {@code <accessPoint current="..."><bssid>...</bssid></accessPoint>};
	 * bssid is left out when null.
	 */
	void appendXml(StringBuilder sb) {
		// Writes current as the literal true or false.
		sb.append("<accessPoint current=\"").append(current).append("\">");
		LocationInfo.appendElement(sb, "bssid", bssid);
		sb.append("</accessPoint>");
	}
}
