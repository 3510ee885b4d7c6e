/*
 * Robolectric tests of MainService, driven through its binder and start intents against the test
 * push server. SdkTestCase supplies createService, binder, server, sdkPrefs, start and await.
 * Per-app settings sit in sdkPrefs under keys with the app's index appended, such as CP_ID0 and
 * PACKAGE_NAME0. Listener callbacks are recorded in events, in order, and compared as one string.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import pushserver.PushServer;

public class MainServiceTest extends SdkTestCase {

	private final List<String> events = new ArrayList<>();

	private final IRegisterCpIdListener cpIdListener = new IRegisterCpIdListener.Stub() {
		public void onCpIdRegistered(String cpId) {
			events.add("registered " + cpId);
		}
	};

	private final ISetUserKeyListener keyListener = new ISetUserKeyListener.Stub() {
		public void onUserKeySet(String cpId) {
			events.add("set " + cpId);
		}

		// preferred receives UserKeyManager's accepted flag, and established receives the key in
		// force after the answer.
		public void onUserKeyRegistered(String userKey, boolean preferred, String established) {
			events.add("key " + userKey + " " + preferred + " " + established);
		}
	};

	private String pkg() {
		return app.getPackageName();
	}

	private SharedPreferences appPrefs() {
		return app.getSharedPreferences("AppPreferences", 0);
	}

	/**
	 * Counts the IQs the server received with the given element name.
	 */
	private long count(String name) {
		return server.received().stream().filter(r -> r.name.equals(name)).count();
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Keeps the last matching broadcast, which is the newest one.
			found = action.equals(intent.getAction()) ? intent : found;
		}
		return found;
	}

	/** The app is stored, its settings applied, the callback called; an empty CP Id is ignored. */
	@Test
	public void registerCpId() throws Exception {
		createService();
		// The empty CP Id gives no callback and stores no app, so the app count stays 1.
		binder.registerCpId("", pkg(), cpIdListener);
		binder.registerCpId("CP1", pkg(), cpIdListener);
		assertEquals("[registered CP1]", events.toString());
		await(() -> "CP1".equals(sdkPrefs.getString("CP_ID0", null)) && sdkPrefs.getInt("SDK_APPS_COUNT", 0) == 1);
		assertEquals(pkg(), sdkPrefs.getString("PACKAGE_NAME0", null));
		assertTrue(binder.isDeliveringNotifications("CP1"));
		// Registering an app makes the service log in.
		assertTrue(server.awaitLogin(5000));
	}

	/** The registration is renamed and saved; the callback gets the old id when none matched. */
	@Test
	public void changeCpId() throws Exception {
		createService();
		binder.registerCpId("CP1", pkg(), null);
		binder.changeCpId("CP1", "CP3", "other.pkg", cpIdListener);
		// No app has CP Id NONE, so the callback gets that old id back, and only index 0 holds a
		// renamed app.
		binder.changeCpId("NONE", "CP4", "other.pkg", cpIdListener);
		assertEquals("[registered CP3, registered NONE]", events.toString());
		await(() -> "CP3".equals(sdkPrefs.getString("CP_ID0", null)));
		assertEquals("other.pkg", sdkPrefs.getString("PACKAGE_NAME0", null));
	}

	/** The key is registered with the server and comes into force. */
	@Test
	public void setUserKey() throws Exception {
		createService();
		binder.registerCpId("CP1", pkg(), null);
		binder.setUserKey("CP1", "KEY1", keyListener);
		await(() -> events.size() == 2);
		// onUserKeySet comes first. onUserKeyRegistered follows with accepted true and KEY1 in
		// force.
		assertEquals("[set CP1, key KEY1 true KEY1]", events.toString());
		assertEquals("KEY1", binder.getUserKey("CP1"));
		assertEquals("KEY1", server.acceptedKey(service.getSdkDeviceId(), "CP1"));
	}

	/** A registration refused for its CP Id leaves the key pending and switches the app off. */
	@Test
	public void refusedRegistrationLeavesKeyPending() throws Exception {
		createService();
		// The server refuses CP2 with the unknown-CP-Id error, which takes UserKeyManager's
		// invalidation branch.
		binder.registerCpId("CP2", pkg(), null);
		binder.setUserKey("CP2", "KEY2", keyListener);
		await(() -> events.size() == 2);
		assertEquals("[set CP2, key KEY2 false null]", events.toString());
		assertNull(binder.getUserKey("CP2"));
		assertFalse(binder.isDeliveringNotifications("CP2"));
		assertFalse(binder.isTrackingLocation("CP2"));
		// The refused key stays pending, and the CP Id is stored as invalid.
		await(() -> "KEY2".equals(sdkPrefs.getString("PENDING_USER_KEY0", null))
				&& !sdkPrefs.getBoolean("CP_ID_IS_VALID0", true));
	}

	/** Settings and getters; frequencies under 5 refused; setLocationTracking applies its frequency; kept over a restart. */
	@Test
	public void settingsSurviveRestart() throws Exception {
		createService();
		binder.registerCpId("CP1", pkg(), null);
		// Frequencies below 5 are refused, and the setter returns false.
		assertFalse(binder.setLocationTrackingFrequency("CP1", 4));
		assertFalse(binder.setGpsUsageFrequency("CP1", 4));
		assertTrue(binder.setLocationTrackingFrequency("CP1", 12));
		assertTrue(binder.setGpsUsageFrequency("CP1", 30));
		binder.setGpsUsage("CP1", true);
		binder.setAppStatisticsSending("CP1", true);
		// Turning tracking off still stores 15 as the frequency.
		binder.setLocationTracking("CP1", false, 15);
		await(() -> sdkPrefs.getInt("SDK_APPS_COUNT", 0) == 1 && !sdkPrefs.getBoolean("DO_LOCATION_UPDATES0", true)
				&& sdkPrefs.getInt("LOCATION_UPDATES_FREQUENCY0", 0) == 15);
		// A second service reads the same preferences, so the getters prove the settings were
		// stored.
		createService();
		assertEquals(15, binder.getLocationTrackingFrequency("CP1"));
		assertEquals(30, binder.getGpsUsageFrequency("CP1"));
		assertTrue(binder.isUsingGps("CP1") && binder.isSendingAppStatistics("CP1"));
		assertFalse(binder.isTrackingLocation("CP1"));
	}

	/** The aggregated settings switch the connection, and stop the service when nothing is on. */
	@Test
	public void settingsSwitchConnectionAndService() throws Exception {
		createService();
		binder.registerCpId("CP1", pkg(), null);
		// Waits for the login. Turning delivery off then disconnects, and turning tracking off as
		// well leaves nothing on, so the service stops itself.
		await(() -> !server.devices().isEmpty());
		binder.setNotificationsDelivery("CP1", false);
		await(() -> server.devices().isEmpty());
		binder.setLocationTracking("CP1", false, 0);
		await(() -> shadowOf(service).isStoppedBySelf());
	}

	/** The aggregated settings count valid CP Ids only; frequencies take the smallest, 5 when none; no CP Id differs from one. */
	@Test
	public void aggregateSettings() {
		// Three apps are stored. A: frequency 10, GPS on at 30, delivery off. B: frequency 7,
		// delivery off. C: invalid, frequency 5, statistics on.
		sdkPrefs.edit().putBoolean("HAS_APPS_SETTINGS", true).putInt("SDK_APPS_COUNT", 3)
				.putString("CP_ID0", "A").putInt("LOCATION_UPDATES_FREQUENCY0", 10).putBoolean("USE_GPS_PROVIDER0", true)
				.putInt("GPS_PROVIDER_FREQUENCY0", 30).putBoolean("DELIVER_NOTIFICATIONS0", false)
				.putString("CP_ID1", "B").putInt("LOCATION_UPDATES_FREQUENCY1", 7).putBoolean("DELIVER_NOTIFICATIONS1", false)
				.putString("CP_ID2", "C").putBoolean("CP_ID_IS_VALID2", false).putInt("LOCATION_UPDATES_FREQUENCY2", 5)
				.putBoolean("SEND_APP_STATISTICS2", true).commit();
		AppSettings settings = new AppRegistry(app, null).aggregateSettings(null);
		// C is invalid and ignored, so delivery and statistics stay off. The location frequency is
		// min(10, 7) = 7, and C's 5 is not counted. GPS and its 30 come from A.
		assertFalse(settings.isDeliverNotifications() || settings.isSendAppStatistics());
		assertEquals(7, settings.getLocationUpdatesFrequency());
		assertTrue(settings.isUseGpsProvider());
		assertEquals(30, settings.getGpsProviderFrequency());
		sdkPrefs.edit().putBoolean("DO_LOCATION_UPDATES0", false).putBoolean("DO_LOCATION_UPDATES1", false).commit();
		settings = new AppRegistry(app, null).aggregateSettings(null);
		// Once A and B stop tracking location, no valid app tracks, so both frequencies fall back
		// to 5.
		assertEquals(5, settings.getLocationUpdatesFrequency());
		assertEquals(5, settings.getGpsProviderFrequency());
		// A new AppRegistration differs from the stored app A.
		assertFalse(new AppRegistration().equals(new AppRegistry(app, null).getApps().get(0)));
	}

	/** An app's full settings are registered and its pending user key registered. */
	@Test
	public void sendSettings() throws Exception {
		createService();
		// The pending key NEW is registered and accepted, so it replaces OLD as the user key.
		start("SERVICE_ACTION_SEND_SETTINGS", "APP_SETTINGS_CP_ID", "CP1", "APP_SETTINGS_PACKAGE_NAME", pkg(),
				"APP_SETTINGS_USER_KEY", "OLD", "APP_SETTINGS_PENDING_USER_KEY", "NEW",
				"APP_SETTINGS_DELIVER_NOTIFICATIONS", true, "APP_SETTINGS_TRACK_LOCATION", false,
				"APP_SETTINGS_LOCATION_TRACKING_FREQUENCY", 15, "APP_SETTINGS_USE_GPS", true,
				"APP_SETTINGS_GPS_USAGE_FREQUENCY", 25, "APP_SETTINGS_SEND_APP_STATISTICS", true);
		await(() -> "NEW".equals(server.acceptedKey(service.getSdkDeviceId(), "CP1")));
		await(() -> "NEW".equals(binder.getUserKey("CP1")));
		assertEquals(15, binder.getLocationTrackingFrequency("CP1"));
		assertEquals(25, binder.getGpsUsageFrequency("CP1"));
		assertTrue(binder.isUsingGps("CP1") && binder.isSendingAppStatistics("CP1"));
		assertFalse(binder.isTrackingLocation("CP1"));
	}

	/** Hands the service's broadcast to MainReceiver, as the host does for its data-scheme filter. */
	private void receive(String action, String extra, String value) throws Exception {
		// Waits for the broadcast whose extra carries the expected value, because an older
		// broadcast of the same action may carry CP1 instead of CP5.
		await(() -> lastBroadcast(action) != null && value.equals(lastBroadcast(action).getStringExtra(extra)));
		new MainReceiver().onReceive(app, lastBroadcast(action));
	}

	/** Registering, changing the CP Id and setting the key are saved by MainReceiver. */
	@Test
	public void serviceActionsSavedByReceiver() throws Exception {
		String saveCpId = "com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID";
		createService();
		start("SERVICE_ACTION_REGISTER_CP_ID", "APP_SETTINGS_CP_ID", "CP1", "APP_SETTINGS_PACKAGE_NAME", pkg());
		receive(saveCpId, "APP_SETTINGS_CP_ID", "CP1");
		assertEquals("CP1", appPrefs().getString("REGISTERED_CP_ID", null));
		start("SERVICE_ACTION_SET_USER_KEY", "APP_SETTINGS_CP_ID", "CP1", "APP_SETTINGS_USER_KEY", "KEY7");
		receive("com.ralnevan.android.sdk.SAVE_USER_KEY", "APP_SETTINGS_USER_KEY", "KEY7");
		assertEquals("KEY7", appPrefs().getString("USER_KEY", null));
		start("SERVICE_ACTION_CHANGE_CP_ID", "APP_SETTINGS_OLD_CP_ID", "CP1", "APP_SETTINGS_NEW_CP_ID", "CP5",
				"APP_SETTINGS_NEW_PACKAGE_NAME", pkg());
		receive(saveCpId, "APP_SETTINGS_CP_ID", "CP5");
		assertEquals("CP5", appPrefs().getString("REGISTERED_CP_ID", null));
	}

	/** An app's key is registered again once a day. */
	@Test
	public void registerUserKeyRedundantly() throws Exception {
		createService();
		binder.registerCpId("CP1", pkg(), null);
		binder.setUserKey("CP1", "KEY1", keyListener);
		await(() -> events.size() == 2);
		start("SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY", "APP_SETTINGS_CP_ID", "CP1");
		await(() -> sdkPrefs.contains("LAST_USER_KEY_REGISTRATION_TIMESTAMPCP1"));
		// 25 hours back, which is more than a day since the last registration.
		long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
		sdkPrefs.edit().putLong("LAST_USER_KEY_REGISTRATION_TIMESTAMPCP1", dayAgo).commit();
		long registrations = count("registration");
		start("SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY", "APP_SETTINGS_CP_ID", "CP1");
		// A newer timestamp and exactly one more registration IQ show the key was sent again.
		await(() -> sdkPrefs.getLong("LAST_USER_KEY_REGISTRATION_TIMESTAMPCP1", 0) > dayAgo);
		assertEquals(registrations + 1, count("registration"));
	}

	/** Notifications and their actions go to the server as NotificationStatisticsPacket, their values escaped. */
	@Test
	public void notificationStatistics() throws Exception {
		createService();
		Notification notification = new Notification("N&9", "CP1");
		NotificationAction action = new NotificationAction();
		action.setName("view");
		action.setTimestamp(42);
		notification.addAction(action);
		new MainService.StatsSender(app).sendNotificationStats(Arrays.asList(notification));
		// StatsSender only starts the service, so the started intent is delivered to the service
		// by hand.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		PushServer.Received stats = server.await("notificationstatistics", 5000);
		// The packet is addressed to the stats detail address from preferences.
		assertEquals("stats.localhost", stats.service);
		// The id N&9 must appear XML-escaped.
		assertTrue(stats.content, stats.content.contains("<id>N&amp;9</id>")
				&& stats.content.contains("<action><name>view</name><timestamp>42</timestamp></action>"));
	}

	/** Device statistics set the timestamp; within a week they go only when changed. */
	@Test
	public void deviceStatisticsRateLimit() throws Exception {
		createService();
		start("SERVICE_ACTION_DEVICE_STATISTICS", "DEVICE_STATISTICS_RATE", "DEVICE_STATISTICS_RATE_LIMIT");
		await(() -> sdkPrefs.getLong("LAST_DEVICE_STATISTICS_TIMESTAMP", 0) > 0);
		assertTrue(server.await("statistics", 5000).content.contains("<deviceId>" + service.getSdkDeviceId()));
		// The second LIMIT request within a week, with unchanged statistics, is not sent. The
		// GUARANTEED one is sent, so the total is 2.
		start("SERVICE_ACTION_DEVICE_STATISTICS", "DEVICE_STATISTICS_RATE", "DEVICE_STATISTICS_RATE_LIMIT");
		start("SERVICE_ACTION_DEVICE_STATISTICS", "DEVICE_STATISTICS_RATE", "DEVICE_STATISTICS_GUARANTEED");
		await(() -> count("statistics") >= 2);
		// The pause lets any extra statistics IQ arrive before the exact count is checked.
		Thread.sleep(200);
		assertEquals(2, count("statistics"));
	}

	/** Package statistics when an app sends statistics; a removed package stops its tracking, past an app with no package. */
	@Test
	public void packageActions() throws Exception {
		createService();
		// CP0 has no package, so removing some.app has to pass over it.
		binder.registerCpId("CP0", null, null);
		binder.registerCpId("CP1", "some.app", null);
		binder.setAppStatisticsSending("CP1", true);
		start("SERVICE_ACTION_PACKAGE", "PACKAGE_ACTION", Intent.ACTION_PACKAGE_ADDED, "PACKAGE_NAME", "new.app");
		assertTrue(server.await("statistics", 5000).content.contains("<packageName>new.app</packageName>"));
		start("SERVICE_ACTION_PACKAGE", "PACKAGE_ACTION", Intent.ACTION_PACKAGE_REMOVED, "PACKAGE_NAME", "some.app");
		await(() -> !binder.isTrackingLocation("CP1"));
	}

	/** The service stops. */
	@Test
	public void shutdown() throws Exception {
		createService();
		start("SERVICE_ACTION_SHUTDOWN");
		await(() -> shadowOf(service).isStoppedBySelf());
	}

	/** First run sends SEND_SETTINGS, device statistics after 3 minutes (a location check
	 * meanwhile keeps them), and answers the version query. */
	@Test
	public void onCreateFirstRun() throws Exception {
		createService();
		await(() -> lastBroadcast("com.ralnevan.android.sdk.SEND_SETTINGS") != null);
		assertEquals(1050, lastBroadcast("com.ralnevan.android.sdk.SEND_SETTINGS")
				.getIntExtra("APP_SETTINGS_SERVICE_VERSION", 0));
		app.sendBroadcast(new Intent("SEND_RUNNING_SDK_VERSION"));
		await(() -> lastBroadcast("RECEIVE_RUNNING_SDK_VERSION") != null);
		assertEquals(1050, lastBroadcast("RECEIVE_RUNNING_SDK_VERSION").getIntExtra("SDK_VERSION", 0));
		binder.registerCpId("CP1", pkg(), null);
		binder.setGpsUsage("CP1", true);
		// Moving three minutes forward runs the delayed device statistics, and the GPS switch in
		// between does not cancel them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertNotNull(server.await("statistics", 5000));
	}

	/** The device id logs in to the server, and stored pending user keys are registered. */
	@Test
	public void onCreateRegistersPendingKeys() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The TelephonyManager device id becomes the login id that the server lists.
		shadowOf(telephony).setDeviceId("356938035643809");
		// A stored app with pending KEY9 exists before creation, so starting the service registers
		// it.
		sdkPrefs.edit().putBoolean("HAS_APPS_SETTINGS", true).putInt("SDK_APPS_COUNT", 1).putString("CP_ID0", "CP1")
				.putString("PACKAGE_NAME0", pkg()).putString("PENDING_USER_KEY0", "KEY9").commit();
		createService();
		assertTrue(server.awaitLogin(5000));
		assertTrue(server.devices().toString().contains("356938035643809"));
		await(() -> "KEY9".equals(server.acceptedKey("356938035643809", "CP1")));
		await(() -> "KEY9".equals(binder.getUserKey("CP1")));
	}

	/** A pushed notification becomes a SHOW_NOTIFICATION broadcast to the app of its CP Id. */
	@Test
	public void pushedNotificationBroadcast() throws Exception {
		createService();
		binder.registerCpId("CP1", pkg(), null);
		await(() -> !server.devices().isEmpty());
		// push returns true when the server delivered the notification.
		assertTrue(server.push("N15", "CP1", "Title", "Details", "http://localhost/n", "some.ACTION"));
		await(() -> lastBroadcast("com.ralnevan.android.sdk.SHOW_NOTIFICATION") != null);
		Intent show = lastBroadcast("com.ralnevan.android.sdk.SHOW_NOTIFICATION");
		assertEquals(pkg(), show.getPackage());
		assertEquals("N15 CP1 Title Details http://localhost/n some.ACTION", String.join(" ",
				show.getStringExtra("NOTIFICATION_ID"), show.getStringExtra("NOTIFICATION_CP_ID"),
				show.getStringExtra("NOTIFICATION_TITLE"), show.getStringExtra("NOTIFICATION_DETAILS"),
				show.getStringExtra("NOTIFICATION_URL"), show.getStringExtra("NOTIFICATION_ACTION_NAME")));
	}

	/** The app open event is posted to the metrics URL; true on 204 only; the default URL is HTTPS. */
	@Test
	public void reportAppOpen() {
		sdkPrefs.edit().putString("EMULATOR_DEVICE_ID", "EMU1").commit();
		appPrefs().edit().putString("REGISTERED_CP_ID", "CP1").commit();
		ClientMetrics metrics = new ClientMetrics(app);
		assertTrue(metrics.getClientMetricsUrl().startsWith("https://"));
		metrics.setClientMetricsUrl("http://localhost:" + server.httpPort() + "/metrics");
		// Without a USER_KEY the report fails. Once one is set, the second query the server
		// recorded carries CP1, KEY1 and the emulator id.
		assertFalse(metrics.reportAppOpen());
		appPrefs().edit().putString("USER_KEY", "KEY1").commit();
		assertTrue(metrics.reportAppOpen());
		assertTrue(server.metricsQueries().get(1).matches("action=AO&appKey=CP1&deviceToken=KEY1&deviceId=EMU1&timeStamp=\\d+"));
	}
}
