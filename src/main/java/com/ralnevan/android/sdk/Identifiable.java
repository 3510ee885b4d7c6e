package com.ralnevan.android.sdk;

/**
 * Something that has an identifying text, its summary.
 */
interface Identifiable {
	
	/**
	 * The identifying text; two objects with equal summaries stand for the same thing.
	 */
	public String getSummary();
}
