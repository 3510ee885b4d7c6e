/*
 * Derives an entity's equality, hashing, similarity and text form from one string, getSummary,
 * which subclasses override.
 */
package com.ralnevan.android.sdk;

/**
 * Base of the SDK's value entities. An entity is identified by its summary:
 * entities with equal summaries are equal and similar, and toString gives the summary.
 */
abstract class SdkEntity {
	
	/**
	 * The identifying text of this entity. Subclasses build it from their identifying
	 * fields; the default is the class name, so entities without such fields are all equal.
	 */
	public String getSummary() {
		return getClass().getName();
	}
	
	/**
	 * True when the other object is Identifiable and has the same summary.
	 */
	public boolean isSimilar(Object o) {
		if (this == o) {
			return true;
		}
		// Unlike equals, this needs the other side to implement Identifiable, so two SdkEntity
		// objects match here only if the other one is also Identifiable.
		if (!(o instanceof Identifiable)) {
			return false;
		}
		return sameSummary(getSummary(), ((Identifiable) o).getSummary());
	}
	
	/**
	 * True when the other object is an SdkEntity with the same summary.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SdkEntity)) {
			return false;
		}
		return sameSummary(getSummary(), ((SdkEntity) o).getSummary());
	}
	
	@Override
	public int hashCode() {
		String summary = getSummary();
		// Hashing the same summary that equals compares gives equal entities equal hash codes; a
		// null summary hashes to 0.
		return summary == null ? 0 : summary.hashCode();
	}
	
	@Override
	public String toString() {
		return getSummary();
	}
	
	private static boolean sameSummary(String a, String b) {
		// Two null summaries count as the same.
		return a == null ? b == null : a.equals(b);
	}
}
