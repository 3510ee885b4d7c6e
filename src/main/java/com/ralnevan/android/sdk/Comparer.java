/*
 * Decides whether two location records describe the same place by looking for a shared current
 * cell or a shared access point. The matching itself is left to the isSimilar of the cells and
 * access points.
 */
package com.ralnevan.android.sdk;

/**
 * Comparisons between location records.
 */
final class Comparer {
	
	/**
	 * Something that can tell whether another object stands for the same thing.
	 */
	interface Similar {
		public boolean isSimilar(Object o);
	}
	
	private Comparer() {
	}
	
	/**
	 * True when both records describe the same place: both are non-null and either they
	 * are the same record, or a current cell of one is similar to a current cell of the
	 * other, or an access point of one is similar to an access point of the other.
	 * A null record, or two records without such a shared cell or access point, gives false.
	 */
	static boolean isSameLocation(LocationInfo a, LocationInfo b) {
		if (a == null || b == null) {
			return false;
		}
		if (a == b) {
			return true;
		}
		// Only pairs where both cells are current count. With n and m cells this checks up to n
		// times m pairs before it moves on to the access points.
		for (LocationInfo.Cell cellA : a.getCells()) {
			if (!cellA.isCurrent()) {
				continue;
			}
			for (LocationInfo.Cell cellB : b.getCells()) {
				if (cellB.isCurrent() && cellA.isSimilar(cellB)) {
					return true;
				}
			}
		}
		for (WifiAccessPoint apA : a.getAccessPoints()) {
			for (WifiAccessPoint apB : b.getAccessPoints()) {
				if (apA.isSimilar(apB)) {
					return true;
				}
			}
		}
		return false;
	}
}
