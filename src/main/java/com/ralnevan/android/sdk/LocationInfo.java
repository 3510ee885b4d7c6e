/*
 * Collects what is known about the device's position at one moment, filled through setters and the
 * two mutable lists, and serializes it with toXml into the location document. getLastFix and
 * toXml's lastFixType both go through getNewestFixType, but only the type can be overridden with
 * setLastFixType. The nested Cell writes the cell wrapper element and its subclasses write the id
 * fields. The static appendElement is also used by the fixes and cells, so every element follows
 * the same null-skipping and escaping rule.
 */
package com.ralnevan.android.sdk;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One location record: the gps, wifi and cell fixes, the cells and access points seen,
 * and the data sent with it. toXml gives the document that is published.
 */
class LocationInfo {
	
	/**
	 * A cell seen by the device; the current flag is not part of its identity.
	 */
	abstract static class Cell extends ComparableEntity {
		
		private final String type;
		/**
		 * A plain boolean, so a cell is not current until setCurrent(true) is called.
		 */
		private boolean current;
		
		/**
		 * @param type the value of the type attribute in the XML, e.g. "gsm"
		 */
		Cell(String type) {
			this.type = type;
		}
		
		/**
		 * True for the serving cell.
		 */
		public void setCurrent(boolean current) {
			this.current = current;
		}
		
		public boolean isCurrent() {
			return current;
		}
		
		/**
		 * Writes {@code <cell type="..." current="...">fields</cell>}.
		 */
		void appendXml(StringBuilder sb) {
			// The current flag is written as true or false and needs no escaping; only the type
			// text is escaped.
			sb.append("<cell type=\"").append(StringUtils.escapeForXML(type)).append("\" current=\"").append(current).append("\">");
			appendFields(sb);
			sb.append("</cell>");
		}
		
		/**
		 * Writes the identifying fields of the cell as elements.
		 */
		abstract void appendFields(StringBuilder sb);
	}
	
	private String deviceId;
	private String sdkKey;
	private LocationFix gpsFix;
	private LocationFix wifiFix;
	private LocationFix cellFix;
	private String lastFixType;
	/**
	 * Written even when never set, as 0, because a primitive long is never null for appendElement
	 * to skip.
	 */
	private long timestamp;
	private String trackingState;
	private final List<Cell> cells = new ArrayList<Cell>();
	private final List<WifiAccessPoint> accessPoints = new ArrayList<WifiAccessPoint>();
	/**
	 * Not final, because setCpIds replaces it with a fresh copy. Starting as an empty list means
	 * toXml's loop never meets null when setCpIds is never called.
	 */
	private List<String> cpIds = new ArrayList<String>();
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setSdkKey(String sdkKey) {
		this.sdkKey = sdkKey;
	}
	
	public void setGpsFix(LocationFix gpsFix) {
		this.gpsFix = gpsFix;
	}
	
	public void setWifiFix(LocationFix wifiFix) {
		this.wifiFix = wifiFix;
	}
	
	public void setCellFix(LocationFix cellFix) {
		this.cellFix = cellFix;
	}
	
	/**
	 * The type set with setLastFixType if any; otherwise the type of the newest fix:
	 * "gps", "wifi" or "cell", or null when there is no fix.
	 */
	public String getLastFixType() {
		return lastFixType != null ? lastFixType : getNewestFixType();
	}
	
	/**
	 * Overrides the reported fix type (e.g. "gprs" or "cdma"); null goes back to the
	 * type of the newest fix. Does not change getLastFix.
	 */
	public void setLastFixType(String lastFixType) {
		this.lastFixType = lastFixType;
	}
	
	/**
	 * The newest of the gps, wifi and cell fixes, or null when there is none.
	 */
	public LocationFix getLastFix() {
		// An override such as "cdma" would match none of the three branches here, which is why the
		// fix is chosen from the computed type only.
		String type = getNewestFixType();
		if ("gps".equals(type)) {
			return gpsFix;
		} else if ("wifi".equals(type)) {
			return wifiFix;
		} else if ("cell".equals(type)) {
			return cellFix;
		}
		return null;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * The cells seen; the list may be changed.
	 */
	public List<Cell> getCells() {
		return cells;
	}
	
	/**
	 * The access points seen; the list may be changed.
	 */
	public List<WifiAccessPoint> getAccessPoints() {
		return accessPoints;
	}
	
	public void setTrackingState(String trackingState) {
		this.trackingState = trackingState;
	}
	
	/**
	 * Keeps a copy of the given CP Ids; null means none.
	 */
	public void setCpIds(List<String> cpIds) {
		this.cpIds = cpIds == null ? new ArrayList<String>() : new ArrayList<String>(cpIds);
	}
	
	/**
	 * The published document, on one line, in this order:
	 * <pre>
	 * &lt;location&gt;
	 *   &lt;deviceId/&gt;&lt;sdkKey/&gt;&lt;timestamp/&gt;&lt;lastFixType/&gt;&lt;trackingState/&gt;
	 *   &lt;fix type="gps"/&gt;&lt;fix type="wifi"/&gt;&lt;fix type="cell"/&gt;
	 *   &lt;cells&gt;&lt;cell type="gsm|cdma" current="true|false"&gt;...&lt;/cell&gt;...&lt;/cells&gt;
	 *   &lt;accessPoints&gt;&lt;accessPoint current="true|false"&gt;&lt;bssid/&gt;&lt;/accessPoint&gt;...&lt;/accessPoints&gt;
	 *   &lt;cpIds&gt;&lt;cpId/&gt;...&lt;/cpIds&gt;
	 * &lt;/location&gt;
	 * </pre>
	 * Elements with a null value and missing fixes are left out; the three lists are
	 * always written. Text and attribute values are XML-escaped.
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<location>");
		appendElement(sb, "deviceId", deviceId);
		appendElement(sb, "sdkKey", sdkKey);
		appendElement(sb, "timestamp", timestamp);
		appendElement(sb, "lastFixType", getLastFixType());
		appendElement(sb, "trackingState", trackingState);
		// Fixes are written in the fixed order gps, wifi, cell, not by age.
		if (gpsFix != null) {
			gpsFix.appendXml(sb, "gps");
		}
		if (wifiFix != null) {
			wifiFix.appendXml(sb, "wifi");
		}
		if (cellFix != null) {
			cellFix.appendXml(sb, "cell");
		}
		// The three lists are written as wrapper elements even when they are empty, so a record
		// with no cells still yields an empty cells element.
		sb.append("<cells>");
		for (Cell cell : cells) {
			cell.appendXml(sb);
		}
		sb.append("</cells>");
		sb.append("<accessPoints>");
		for (WifiAccessPoint ap : accessPoints) {
			ap.appendXml(sb);
		}
		sb.append("</accessPoints>");
		sb.append("<cpIds>");
		for (String cpId : cpIds) {
			appendElement(sb, "cpId", cpId);
		}
		sb.append("</cpIds>");
		sb.append("</location>");
		return sb.toString();
	}
	
	/**
	 * The type of the newest fix by timestamp; on equal timestamps gps wins over wifi,
	 * and wifi over cell. Null when there is no fix.
	 */
	private String getNewestFixType() {
		String type = null;
		// The start value 0 is never compared against, because a fix is taken outright while type
		// is still null.
		long newest = 0;
		if (gpsFix != null) {
			type = "gps";
			newest = gpsFix.getTimestamp().longValue();
		}
		// The comparison is strictly greater, so on a tie the earlier candidate keeps its place.
		// Example: gps 1000, wifi 1000 and cell 1500 give gps after this step and cell after the
		// next.
		if (wifiFix != null && (type == null || wifiFix.getTimestamp().longValue() > newest)) {
			type = "wifi";
			newest = wifiFix.getTimestamp().longValue();
		}
		// newest is not updated here because no comparison follows.
		if (cellFix != null && (type == null || cellFix.getTimestamp().longValue() > newest)) {
			type = "cell";
		}
		return type;
	}
	
	/**
	 * Writes {@code <name>value</name>} with the value escaped; nothing for a null value.
	 */
	static void appendElement(StringBuilder sb, String name, Object value) {
		if (value == null) {
			return;
		}
		// String.valueOf turns numbers and booleans into text, so the longs, doubles and Floats of
		// the fixes share this path. The element name itself is not escaped.
		sb.append('<').append(name).append('>').append(StringUtils.escapeForXML(String.valueOf(value))).append("</").append(name).append('>');
	}
}
