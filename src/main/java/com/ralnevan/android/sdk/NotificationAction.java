/*
 * Describes one action taken on a notification, with its name, an optional class name and a
 * timestamp. It is copied to and from a Bundle under keys suffixed with an index.
 */
package com.ralnevan.android.sdk;

import android.os.Bundle;

class NotificationAction {

	private String name;
	
	private String className;
	
	private long timestamp;
	
	public NotificationAction() {
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getClassName() {
		return className;
	}
	
	public void setClassName(String name) {
		this.className = name;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * "view" counts as dismissing here, although NotificationStore raises the nesting for it
	 * rather than lowering it.
	 */
	static boolean isDismissAction(NotificationAction action) {
		return "clear".equals(action.getName()) || "view".equals(action.getName()) ||
			"close".equals(action.getName()) || "reboot".equals(action.getName());
	}
	
	public NotificationAction readFromBundle(Bundle bundle, String idx) {
		setName(bundle.getString("ACTION_NAME"+idx));
		setClassName(bundle.getString("ACTION_CLASS"+idx));
		// A missing timestamp reads as 0. The method returns this so it can be chained after the
		// constructor.
		setTimestamp(bundle.getLong("ACTION_TIMESTAMP"+idx));
		return this;
	}
	
	public void writeToBundle(Bundle bundle, String idx) {
		bundle.putString("ACTION_NAME"+idx, getName());
		bundle.putString("ACTION_CLASS"+idx, getClassName());
		bundle.putLong("ACTION_TIMESTAMP"+idx, getTimestamp());
	}
}
