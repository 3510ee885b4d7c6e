/*
 * Before each test it grants the permissions, writes HOST and HAS_APPS_SETTINGS into
 * SdkPreferences and starts a PushServer, which the After method stops again. createService fills
 * service and binder and must run before start or binder are used. await pumps the main looper
 * between polls of a condition.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pushserver.PushServer;

/**
 * Host set-up shared by the tests: permissions granted, SdkPreferences pointed at the push server
 * stand-in, which runs on localhost for each test and serves the CP Id "CP1".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected Application app;
	protected SharedPreferences sdkPrefs;
	protected PushServer server;
	protected MainService service;
	protected IMainService binder;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		sdkPrefs = app.getSharedPreferences("SdkPreferences", 0);
		// HAS_APPS_SETTINGS is cached in a static field that outlives a test's preferences.
		sdkPrefs.edit().putString("HOST", "localhost").putBoolean("HAS_APPS_SETTINGS", false).commit();
		// XMPP listens on the fixed port 5222 and HTTP on port 0, so the system picks a free port
		// for HTTP; stopping the server in tearDownHost frees 5222 for the next test's bind.
		server = new PushServer(5222, 0, "CP1");
		server.start();
	}

	@After
	public void tearDownHost() {
		server.stop();
	}

	/** Creates the service as the host does and binds to it. */
	protected MainService createService() throws Exception {
		Intent intent = MainService.createServiceIntent(app);
		service = Robolectric.buildService(MainService.class, intent).create().get();
		binder = IMainService.Stub.asInterface(service.onBind(intent));
		return service;
	}

	/** Starts the service with a SERVICE_ACTION and extras given as name, value pairs. */
	protected void start(String serviceAction, Object... extras) {
		Intent intent = new Intent().putExtra("SERVICE_ACTION", serviceAction);
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			// Booleans and Integers keep their type; any other value is cast to String, so another
			// type throws ClassCastException, and a null goes in as a null String extra.
			if (value instanceof Boolean) {
				intent.putExtra((String) extras[i], (Boolean) value);
			} else if (value instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) value);
			} else {
				intent.putExtra((String) extras[i], (String) value);
			}
		}
		service.onStartCommand(intent, 0, 1);
	}

	/** Runs the main looper until the condition holds; the task runner is a real thread. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// At most 400 rounds with a 25 ms sleep each, about 10 seconds plus the time that idle and
		// the condition take.
		for (int i = 0; i < 400; i++) {
			// Runs the tasks posted to the main looper, so the condition can see their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}
}
