/*
 * Narrows SdkEntity's isSimilar and equals so that only other ComparableEntity instances can
 * match. The same object matches at once, and any other ComparableEntity is decided by the
 * SdkEntity versions.
 */
package com.ralnevan.android.sdk;

class ComparableEntity extends SdkEntity implements Comparer.Similar, Identifiable {
	
	@Override
	public boolean isSimilar(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ComparableEntity)) {
			return false;
		}
		return super.isSimilar(o);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ComparableEntity)) {
			return false;
		}
		return super.equals(o);
	}
}
