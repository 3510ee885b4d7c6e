/*
 * Robolectric tests of MainReceiver: boot and startup alarm, package and power broadcasts, showing
 * and clicking notifications, saving settings into AppPreferences, and the notification event
 * store. Broadcasts run through the shadow application and looper, and started services are
 * drained from the shadow. The event store is fed through
 * PersistentLocationManager.reportNotificationEvent and reportDeviceEvent. What it dispatches
 * shows up as notification statistics in started service intents, which stats() flattens to a
 * string.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class MainReceiverTest extends SdkTestCase {
	/**
	 * P prefixes the SDK's broadcast actions. LIMIT is the rate-limited device statistics value. R
	 * is the redundant user key registration service action.
	 */
	static final String P = "com.ralnevan.android.sdk.", LIMIT = "DEVICE_STATISTICS_RATE_LIMIT",
			R = "SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY";

	SharedPreferences appPrefs() {
		return app.getSharedPreferences("AppPreferences", 0);
	}

	void send(Intent i) {
		// Intents without data are broadcast to the registered receivers. Intents with a data URI
		// are handed straight to MainReceiver.
		if (i.getData() == null) {
			app.sendBroadcast(i);
		} else {
			new MainReceiver().onReceive(app, i);
		}
		// Runs the work the receiver posted to the main looper.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<Intent> started() {
		List<Intent> l = new ArrayList<>();
		// Drains the started-service queue, so each call returns only the services started since
		// the previous call.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			l.add(i);
		}
		return l;
	}

	static Intent find(List<Intent> l, String action) {
		for (Intent i : l) {
			// A null action matches the plain start that carries no SERVICE_ACTION extra.
			if (Objects.equals(action, i.getStringExtra("SERVICE_ACTION"))) {
				return i;
			}
		}
		return null;
	}

	static String rate(List<Intent> l) {
		// Throws when no device statistics start exists, which fails the test.
		return find(l, "SERVICE_ACTION_DEVICE_STATISTICS").getStringExtra("DEVICE_STATISTICS_RATE");
	}

	/** Notification statistics started in the service, as "id:action,...,;" per notification. */
	static String stats(List<Intent> l) {
		StringBuilder b = new StringBuilder();
		for (Intent i : l) {
			Bundle x = i.getExtras();
			// Intents without extras are skipped. Example: STATS_LIST_SIZE 1, NOTIFICATION_ID0 s3,
			// NOTIFICATION_ACTIONS_COUNT0 1 and ACTION_NAME0_0 clear give "s3:clear,;".
			for (int n = 0; x != null && n < x.getInt("STATS_LIST_SIZE"); n++) {
				b.append(x.getString("NOTIFICATION_ID" + n)).append(':');
				for (int a = 0; a < x.getInt("NOTIFICATION_ACTIONS_COUNT" + n); a++) {
					b.append(x.getString("ACTION_NAME" + n + "_" + a)).append(',');
				}
				b.append(';');
			}
		}
		return b.toString();
	}

	String sent() {
		return stats(started());
	}

	void report(String id, String cp, String... actions) {
		for (String a : actions) {
			// Reports each action in turn for the same notification, always with 1 as the last
			// argument.
			PersistentLocationManager.reportNotificationEvent(app, id, cp, a, 1);
		}
	}

	Notification show(String id, String... kv) {
		// The CP Id is "C" plus the id and the title is "T". The key/value pairs become
		// NOTIFICATION_ extras, so show("n20", "DETAILS", "D") sets NOTIFICATION_DETAILS to D.
		Intent i = new Intent(P + "SHOW_NOTIFICATION").putExtra("NOTIFICATION_ID", id)
				.putExtra("NOTIFICATION_CP_ID", "C" + id).putExtra("NOTIFICATION_TITLE", "T");
		for (int k = 0; k < kv.length; k += 2) {
			i.putExtra("NOTIFICATION_" + kv[k], kv[k + 1]);
		}
		send(i);
		// Looks the notification up under id.hashCode(); the result is null when nothing was
		// posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id.hashCode());
	}

	/** Clicks the notification, checks the view was recorded (a reboot flushes it) and returns the opened activity. */
	Intent click(String id, String... kv) throws Exception {
		show(id, kv).contentIntent.send();
		idle();
		// A view stays nested until it is dismissed, so this device reboot for the notification's
		// CP flushes it. sent() then starts with the view.
		PersistentLocationManager.reportDeviceEvent(app, "C" + id, "reboot", 2);
		assertTrue(sent().startsWith(id + ":view,"));
		return shadowOf(app).getNextStartedActivity();
	}

	/** Boot sets the startup alarm, which reports the reboot, starts the service and asks for statistics. */
	@Test
	public void bootThenStartupAlarm() throws Exception {
		appPrefs().edit().putString("REGISTERED_CP_ID", "CPB").commit();
		// An open entry is held, and the startup alarm's reboot releases it.
		report("b1", "CPB", "open");
		long now = System.currentTimeMillis();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ScheduledAlarm a = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The startup alarm must fall between one and three minutes after boot.
		assertTrue(a.triggerAtTime >= now + 60000 && a.triggerAtTime <= System.currentTimeMillis() + 180000);
		assertEquals("", sent());
		a.operation.send();
		idle();
		List<Intent> l = started();
		// The plain start, found with a null action, must target MainService.
		assertEquals(MainService.class.getName(), find(l, null).getComponent().getClassName());
		assertEquals(LIMIT, rate(l));
		// The held open is sent with the reboot appended.
		assertEquals("b1:open,reboot,;", stats(l));
	}

	/** Package added and removed reach the service as its package action. */
	@Test
	public void packageAddedAndRemoved() {
		for (String act : new String[] { Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED }) {
			// Added uses replacing true and removed uses false. The assertion's default is the
			// opposite value, so a missing extra fails.
			boolean replacing = act.equals(Intent.ACTION_PACKAGE_ADDED);
			send(new Intent(act, Uri.parse("package:some.pkg")).putExtra(Intent.EXTRA_REPLACING, replacing));
			Intent i = find(started(), "SERVICE_ACTION_PACKAGE");
			assertEquals(act, i.getStringExtra("PACKAGE_ACTION"));
			assertEquals("some.pkg", i.getStringExtra("PACKAGE_NAME"));
			assertEquals(replacing, i.getBooleanExtra(Intent.EXTRA_REPLACING, !replacing));
		}
	}

	/** Power changes ask for statistics; on connect the registered CP Id is registered again. */
	@Test
	public void powerConnectedAndDisconnected() {
		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		// Without a registered CP Id, power connected starts no redundant registration.
		assertNull(find(started(), R));
		appPrefs().edit().putString("REGISTERED_CP_ID", "CP1").commit();
		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		List<Intent> l = started();
		assertEquals(LIMIT, rate(l));
		assertEquals("CP1", find(l, R).getStringExtra("APP_SETTINGS_CP_ID"));
		assertNotNull(find(l, null));
		send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		l = started();
		assertEquals(LIMIT, rate(l));
		// Power disconnected starts only the statistics request.
		assertEquals(1, l.size());
	}

	/** SHOW_NOTIFICATION posts the notification unless the registered CP's settings switch delivery off. */
	@Test
	public void showNotificationUnlessDeliveryOff() throws Exception {
		Notification n = show("n20", "DETAILS", "D");
		assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("D", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		createService();
		binder.registerCpId("CP1", app.getPackageName(), null);
		// Turning delivery off is saved for the app at index 0. Once the app's REGISTERED_CP_ID
		// names CP1, show posts nothing.
		binder.setNotificationsDelivery("CP1", false);
		await(() -> sdkPrefs.getInt("SDK_APPS_COUNT", 0) == 1 && !sdkPrefs.getBoolean("DELIVER_NOTIFICATIONS0", true));
		appPrefs().edit().putString("REGISTERED_CP_ID", "CP1").commit();
		assertNull(show("n20b"));
	}

	/** A click on the posted notification records the view and opens the details, the action or the URL (a bare view when none). */
	@Test
	public void clickOpensDetailsActionOrUrl() throws Exception {
		Intent a = click("n21", "DETAILS", "D");
		assertEquals(NotificationDetailsActivity.class.getName(), a.getComponent().getClassName());
		assertEquals("n21 T D", a.getStringExtra("NOTIFICATION_ID") + " " + a.getStringExtra("NOTIFICATION_TITLE")
				+ " " + a.getStringExtra("NOTIFICATION_DETAILS"));
		a = click("n21b", "ACTION_COMPONENT", "notification", "ACTION_NAME", Intent.ACTION_DIAL,
				"ACTION_CATEGORIES", "x.A, x.B", "ACTION_DATA", "tel:1");
		assertEquals(Intent.ACTION_DIAL + " tel:1", a.getAction() + " " + a.getData());
		assertTrue(a.hasCategory("x.A") && a.hasCategory("x.B"));
		a = click("n21c", "ACTION_COMPONENT", "notification", "URL", "http://x.example/");
		assertEquals(Intent.ACTION_VIEW + " http://x.example/", a.getAction() + " " + a.getData());
		a = click("n21d", "ACTION_COMPONENT", "notification");
		// With no action name and no URL, the click opens a VIEW intent with null data.
		assertEquals(Intent.ACTION_VIEW + " null", a.getAction() + " " + a.getData());
	}

	/** Removing the posted notification records the clear event. */
	@Test
	public void clearRecordsEvent() throws Exception {
		show("n22").deleteIntent.send();
		idle();
		assertEquals("n22:clear,;", sent());
	}

	/** SEND_SETTINGS, SAVE_REGISTERED_CP_ID and SAVE_USER_KEY save into AppPreferences. */
	@Test
	public void settingsCpIdAndUserKeySaved() {
		Uri d = Uri.parse("notif://notification.example/CP1/1");
		// SEND_SETTINGS has no data, so it goes through a broadcast. The other two carry a data
		// URI and go straight to MainReceiver.
		send(new Intent(P + "SEND_SETTINGS").putExtra("APP_SETTINGS_SERVICE_VERSION", 1050));
		send(new Intent(P + "SAVE_REGISTERED_CP_ID", d).putExtra("APP_SETTINGS_CP_ID", "CP1"));
		send(new Intent(P + "SAVE_USER_KEY", d).putExtra("APP_SETTINGS_USER_KEY", "KEY1"));
		assertEquals(1050, appPrefs().getInt("SERVICE_VERSION", 0));
		assertEquals("CP1", appPrefs().getString("REGISTERED_CP_ID", null));
		assertEquals("KEY1", appPrefs().getString("USER_KEY", null));
	}

	/** Store: clear/close/reboot dispatch, open/background/foreground wait; id-less entries go after every action; a device reboot reaches its CP only. */
	@Test
	public void storeDismissActionsAndReboot() {
		report("s2", "CPS", "open", "background", "foreground");
		report("r2", "CPR", "open");
		report("x1", "CPX", "open");
		// Open, background and foreground are all held, so nothing is sent yet.
		assertEquals("", sent());
		report("s2", "CPS", "close");
		report("s3", "CPS", "clear");
		report("s4", "CPS", "open", "reboot");
		report(null, "CPS", "open", "foreground");
		// Close releases all of s2's held actions. Clear and the reboot release s3 and s4. Each
		// id-less event becomes its own entry, listed after the notifications with ids.
		assertEquals("s2:open,background,foreground,close,;s3:clear,;s4:open,reboot,;null:open,;null:foreground,;", sent());
		PersistentLocationManager.reportDeviceEvent(app, "CPR", "reboot", 2);
		// The device reboot for CPR releases only r2, and x1 for CPX stays held.
		assertEquals("r2:open,reboot,;", sent());
		PersistentLocationManager.reportDeviceEvent(app, "CPR", "reboot", 3);
		assertEquals("", sent());
	}

	/** Store: a view nests, a dismiss un-nests, nothing is sent while nested; a reboot resets the nesting. */
	@Test
	public void storeNesting() {
		// Two views nest twice and one clear removes one level, so s1 is still held.
		report("s1", "CPN", "view", "view", "clear");
		report("s5", "CPN", "view");
		report("r1", "CPT", "view");
		assertEquals("", sent());
		// The second clear closes s1's nesting. The reboot releases s5 without a matching clear,
		// and the device reboot does the same for r1.
		report("s1", "CPN", "clear");
		report("s5", "CPN", "reboot");
		PersistentLocationManager.reportDeviceEvent(app, "CPT", "reboot", 2);
		assertEquals("s1:view,view,clear,clear,;s5:view,reboot,;r1:view,reboot,;", sent());
	}
}
