/*
 * Keeps one shared, bounded list of location records for the whole process. add and getLatest both
 * synchronize on the single instance, so callers on different threads see a consistent list.
 */
package com.ralnevan.android.sdk;

import java.util.LinkedList;

/**
 * The last published location records of this process, newest last, at most MAX_SIZE.
 */
final class LocationHistory {
	
	static final int MAX_SIZE = 10;
	
	private static final LocationHistory INSTANCE = new LocationHistory();
	
	private final LinkedList<LocationInfo> locations = new LinkedList<LocationInfo>();
	
	private LocationHistory() {
	}
	
	static LocationHistory getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Appends a record, dropping the oldest one beyond MAX_SIZE. A null record is ignored.
	 */
	public synchronized void add(LocationInfo location) {
		if (location == null) {
			return;
		}
		locations.addLast(location);
		// Each add can push the list at most one record past the limit, so removing one is enough:
		// the eleventh add drops the first record.
		if (locations.size() > MAX_SIZE) {
			locations.removeFirst();
		}
	}
	
	/**
	 * The record added last, or null when none was added.
	 */
	public synchronized LocationInfo getLatest() {
		return locations.isEmpty() ? null : locations.getLast();
	}
}
