/*
 * Collects named statistics values in insertion order, plus optional package names, and renders
 * both as XML element text through XmppManager.element.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics for the push server: named values in order, and the installed packages when asked
 * for.
 */
class StatsData {

	/**
	 * LinkedHashMap keeps the order of first insertion; putting an existing name again replaces
	 * its value without moving it.
	 */
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	private final List<String> packages = new ArrayList<String>();

	public void put(String name, Object value) {
		values.put(name, value == null ? null : value.toString());
	}

	public void addPackage(String packageName) {
		packages.add(packageName);
	}

	/**
	 * One element a value, then a packages element when packages were added.
	 */
	public String toXml() {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			buf.append(XmppManager.element(entry.getKey(), entry.getValue()));
		}
		// Without packages, no wrapper element is written at all.
		if (!packages.isEmpty()) {
			buf.append("<packages>");
			for (String packageName : packages) {
				buf.append(XmppManager.element("package", packageName));
			}
			buf.append("</packages>");
		}
		return buf.toString();
	}
}
