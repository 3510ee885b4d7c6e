/*
 * Robolectric tests of location reporting. The service tests build a real service through
 * SdkTestCase and fake GPS, Wi-Fi, connectivity and telephony with shadows. They then read the
 * locationupdate IQ the test push server received. The plain unit tests pin down LocationInfo's
 * last-fix rules, entity equality and Comparer.isSameLocation.
 */
package com.ralnevan.android.sdk;

import static android.content.Context.*;
import static android.location.LocationManager.GPS_PROVIDER;
import static com.ralnevan.android.sdk.Comparer.isSameLocation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class LocationTest extends SdkTestCase {
	private ShadowLocationManager lm;
	private WifiManager wm;

	/**
	 * Longitude is always 2, which the XML shows as 2.0. The time decides which fix counts as
	 * newest.
	 */
	private static Location fix(double lat, long time) {
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(2);
		l.setTime(time);
		return l;
	}

	/**
	 * The wifi flag turns Wi-Fi on or off. Registering CP1 gives the report a CP Id to list under
	 * cpIds.
	 */
	private void host(boolean wifi) throws Exception {
		createService();
		lm = shadowOf((LocationManager) service.getSystemService(LOCATION_SERVICE));
		lm.setProviderEnabled(GPS_PROVIDER, true);
		wm = (WifiManager) service.getSystemService(WIFI_SERVICE);
		wm.setWifiEnabled(wifi);
		shadowOf((ConnectivityManager) service.getSystemService(CONNECTIVITY_SERVICE)).setNetworkInfo(1,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 1, 0, true, true));
		binder.registerCpId("CP1", app.getPackageName(), null);
	}

	private String published() throws Exception {
		// Each round moves the main looper 5 seconds of fake time forward so that delayed service
		// work runs, until the server has seen a locationupdate.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return server.received().stream().anyMatch(r -> r.name.equals("locationupdate"));
		});
		// Returns the first locationupdate the server received.
		return server.await("locationupdate", 0).content;
	}

	private static WifiAccessPoint ap(String bssid, boolean current) {
		WifiAccessPoint a = new WifiAccessPoint();
		a.setBssid(bssid);
		a.setCurrent(current);
		return a;
	}

	/**
	 * MCC is fixed at 310, so cells built here differ only by cell id and current flag.
	 */
	private static GsmCellInfo cell(int cid, boolean current) {
		GsmCellInfo c = new GsmCellInfo();
		c.setMcc(310);
		c.setCellId(cid);
		c.setCurrent(current);
		return c;
	}

	/**
	 * A null argument leaves that list empty.
	 */
	private static LocationInfo at(LocationInfo.Cell c, WifiAccessPoint a) {
		LocationInfo i = new LocationInfo();
		if (c != null) i.getCells().add(c);
		if (a != null) i.getAccessPoints().add(a);
		return i;
	}

	/** SERVICE_ACTION_LOCATION_UPDATE publishes fix, GSM cell, access points and CP Ids. */
	@Test
	public void locationUpdatePublishesLastKnownFix() throws Exception {
		host(true);
		long t = System.currentTimeMillis();
		lm.setLastKnownLocation(GPS_PROVIDER, fix(48.5, t));
		TelephonyManager tm = (TelephonyManager) service.getSystemService(TELEPHONY_SERVICE);
		// A GSM phone with operator "310260" is reported as mcc 310 and mnc 260, as the expected
		// XML shows, with lac 7 and cid 9.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setNetworkOperator("310260");
		GsmCellLocation gsm = new GsmCellLocation();
		gsm.setLacAndCid(7, 9);
		shadowOf(tm).setCellLocation(gsm);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setBSSID("aa:aa:aa:aa:aa:aa");
		// The BSSID with supplicant state COMPLETED marks aa:aa:aa:aa:aa:aa as the connected
		// point. It is expected with current="true" and bb:bb:bb:bb:bb:bb with current="false".
		shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(wi);
		ScanResult s1 = new ScanResult(), s2 = new ScanResult();
		s1.BSSID = "aa:aa:aa:aa:aa:aa";
		s2.BSSID = "bb:bb:bb:bb:bb:bb";
		start("SERVICE_ACTION_LOCATION_UPDATE");
		Intent scan = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Waits until the service has registered its scan receiver; a broadcast sent before that
		// would reach no one.
		await(() -> shadowOf(app).hasReceiverForIntent(scan));
		shadowOf(wm).setScanResults(Arrays.asList(s1, s2));
		app.sendBroadcast(scan);
		String c = published();
		assertTrue(c, c.contains("<lastFixType>gps</lastFixType>"));
		assertTrue(c, c.contains("<fix type=\"gps\"><provider>gps</provider><latitude>48.5</latitude>"
				+ "<longitude>2.0</longitude><timestamp>" + t + "</timestamp></fix><cells><cell type=\"gsm\" "
				+ "current=\"true\"><mcc>310</mcc><mnc>260</mnc><lac>7</lac><cid>9</cid></cell></cells><accessPoints>"
				+ "<accessPoint current=\"true\"><bssid>aa:aa:aa:aa:aa:aa</bssid></accessPoint><accessPoint "
				+ "current=\"false\"><bssid>bb:bb:bb:bb:bb:bb</bssid></accessPoint></accessPoints><cpIds><cpId>CP1"
				+ "</cpId></cpIds>"));
	}

	/** With GPS in use the service listens for GPS fixes and publishes a new one. */
	@Test
	public void gpsFixIsRecordedAndPublished() throws Exception {
		host(false);
		// No GPS listener exists until GPS usage is switched on.
		assertTrue(lm.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
		binder.setGpsUsage("CP1", true);
		// Lets the posted settings change run before checking the listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(service), lm.getLocationUpdateListeners(GPS_PROVIDER));
		// Feeds the fix straight into the registered listener, which is the service itself.
		lm.getLocationUpdateListeners(GPS_PROVIDER).get(0).onLocationChanged(fix(12.5, System.currentTimeMillis()));
		String c = published();
		assertTrue(c, c.contains("<fix type=\"gps\"><provider>gps</provider><latitude>12.5</latitude>"));
	}

	/** Rule: getLastFixType is the newest fix's type unless setLastFixType overrides it. */
	@Test
	public void lastFixType() {
		LocationInfo i = new LocationInfo();
		assertNull(i.getLastFixType());
		// The GPS and Wi-Fi fixes share time 5 and the cell fix has time 3. The tie gives gps, as
		// the assertion shows.
		LocationFix gps = LocationFix.fromLocation(fix(1, 5)), wifi = LocationFix.fromLocation(fix(1, 5));
		i.setGpsFix(gps);
		i.setWifiFix(wifi);
		i.setCellFix(LocationFix.fromLocation(fix(1, 3)));
		assertEquals("gps", i.getLastFixType());
		// Wi-Fi at time 9 becomes newest; the cell fix at 7 is older, so wifi stays.
		i.setWifiFix(wifi = LocationFix.fromLocation(fix(1, 9)));
		assertEquals("wifi", i.getLastFixType());
		i.setCellFix(LocationFix.fromLocation(fix(1, 7)));
		assertEquals("wifi", i.getLastFixType());
		// The override changes the reported type but not getLastFix, which is still the Wi-Fi fix.
		i.setLastFixType("gprs");
		assertEquals("gprs", i.getLastFixType());
		assertSame(wifi, i.getLastFix());
		// With the override cleared, the cell fix at time 11 is newest, so the type is cell.
		i.setLastFixType(null);
		i.setCellFix(LocationFix.fromLocation(fix(1, 11)));
		assertEquals("cell", i.getLastFixType());
	}

	/** Rule: equality ignores the current flag and BSSID case; kinds never equal each other. */
	@Test
	public void equality() {
		// Cells that differ only in the current flag are equal and have equal hash codes.
		assertEquals(cell(4, true), cell(4, false));
		assertEquals(cell(4, true).hashCode(), cell(4, false).hashCode());
		assertNotEquals(cell(4, true), cell(5, true));
		WifiAccessPoint connected = ap("AA:BB", true);
		assertEquals(connected, ap("aa:bb", false));
		assertFalse(connected.equals(null));
		// A CellLocationInfo equals one with the same values but never a GsmCellInfo or an access
		// point.
		CellLocationInfo cdma = new CellLocationInfo(4, 1, 1);
		assertEquals(cdma, new CellLocationInfo(4, 1, 1));
		assertNotEquals(cell(4, true), cdma);
		assertNotEquals(cdma, connected);
		assertNotEquals(connected, cell(4, true));
	}

	/** Rule: Comparer.isSameLocation by a similar current cell or access point. */
	@Test
	public void sameLocation() {
		LocationInfo here = at(cell(4, true), ap("AA:BB", true));
		assertTrue(isSameLocation(here, here));
		// One matching current cell is enough, and so is an access point whose BSSID differs only
		// in case, even when that point is not current in the second info.
		assertTrue(isSameLocation(here, at(cell(4, true), null)));
		assertTrue(isSameLocation(here, at(null, ap("aa:bb", false))));
		assertTrue(isSameLocation(at(new CellLocationInfo(1, 2, 3), null), at(new CellLocationInfo(1, 2, 3), null)));
		// Cell 4 is shared but not current in the second info, and the access point differs, so
		// the locations do not match.
		assertFalse(isSameLocation(here, at(cell(4, false), ap("cc", true))));
		assertFalse(isSameLocation(here, at(cell(5, true), null)));
		// An empty info, or null on either side, never matches.
		assertFalse(isSameLocation(here, new LocationInfo()));
		assertFalse(isSameLocation(here, null));
		assertFalse(isSameLocation(null, here));
	}
}
