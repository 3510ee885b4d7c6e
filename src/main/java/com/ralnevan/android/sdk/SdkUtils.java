/*
 * Reads CDMA cell ids from a platform cell location, turning both a non-CDMA location and an
 * unknown id into null. It also checks by class name whether the CDMA class exists at all.
 */
package com.ralnevan.android.sdk;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;

/**
 * Platform helpers for reading CDMA cell data.
 */
final class SdkUtils {
	
	private static final String CDMA_CELL_LOCATION = "android.telephony.cdma.CdmaCellLocation";
	
	private SdkUtils() {
	}
	
	/**
	 * True when the platform has android.telephony.cdma.CdmaCellLocation.
	 */
	static boolean isCdmaSupported() {
		try {
			// false skips static initialization, so the check only looks the class up.
			Class.forName(CDMA_CELL_LOCATION, false, SdkUtils.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * The base station id of a CDMA cell location; null for other locations or when unknown.
	 */
	static Integer getBaseStationId(CellLocation location) {
		// instanceof is also false for null, so a null location gives null.
		if (!(location instanceof CdmaCellLocation)) {
			return null;
		}
		return known(((CdmaCellLocation) location).getBaseStationId());
	}
	
	/**
	 * The system id of a CDMA cell location; null for other locations or when unknown.
	 */
	static Integer getSystemId(CellLocation location) {
		if (!(location instanceof CdmaCellLocation)) {
			return null;
		}
		return known(((CdmaCellLocation) location).getSystemId());
	}
	
	/**
	 * The network id of a CDMA cell location; null for other locations or when unknown.
	 */
	static Integer getNetworkId(CellLocation location) {
		if (!(location instanceof CdmaCellLocation)) {
			return null;
		}
		return known(((CdmaCellLocation) location).getNetworkId());
	}
	
	private static Integer known(int value) {
		// -1 is read as unknown: an id of -1 becomes null, and any other value is boxed.
		return value == -1 ? null : Integer.valueOf(value);
	}
}
