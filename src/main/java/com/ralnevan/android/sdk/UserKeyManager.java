/*
 * Keeps each registered app's user key in step with the push server. setUserKey first stores the
 * key as pending and saves it, then asks XmppManager to register it. The answer comes back on the
 * handler, where an accepted key replaces the user key and a refused CP Id disables the app. The
 * started flag is shared by the synchronized lifecycle methods. Pending keys are re-sent only
 * between start and stop, each time the connection comes up.
 */
package com.ralnevan.android.sdk;

import android.os.Handler;
import android.os.RemoteException;

/**
 * Registers the apps' user keys with the push server. A key stays the app's pending user key until
 * the server accepts it, then becomes its user key. Pending keys are registered on start and on
 * each connection.
 */
class UserKeyManager {

	/**
	 * The server's error code for a CP Id it does not serve.
	 */
	private static final int ERROR_UNKNOWN_CP_ID = 1;

	private final XmppManager xmppManager;
	private final AppRegistry registry;
	private final String deviceId;
	private final Handler handler;
	private final MainService.SettingsCallback settingsCallback;
	/**
	 * Set by start and cleared by stop. onConnected re-registers keys only while it is true, so a
	 * connection made before start or after stop registers nothing.
	 */
	private boolean started = false;

	public UserKeyManager(XmppManager xmppManager, AppRegistry registry, String deviceId, Handler handler,
			MainService.SettingsCallback settingsCallback) {
		this.xmppManager = xmppManager;
		this.registry = registry;
		this.deviceId = deviceId;
		this.handler = handler;
		this.settingsCallback = settingsCallback;
	}

	public synchronized void start() {
		started = true;
		// Covers keys left pending from an earlier run, such as ones whose answer never arrived.
		registerPendingUserKeys();
	}

	public synchronized void stop() {
		started = false;
	}

	public synchronized void onConnected() {
		if (started) {
			registerPendingUserKeys();
		}
	}

	/**
	 * Makes the key the app's pending user key and registers it. The listener hears onUserKeySet
	 * at once, and onUserKeyRegistered when the server answers. An app that is not registered is
	 * left alone.
	 */
	public void setUserKey(String cpId, String userKey, boolean pending, ISetUserKeyListener listener)
			throws RemoteException {
		AppRegistration registration = registry.findAppByCpId(cpId);
		if (registration == null) {
			return;
		}
		// The key is saved as pending before the server is asked. If no answer comes, it is still
		// stored, and registerPendingUserKeys sends it again on the next start or connection.
		registration.setPendingUserKey(userKey);
		registry.saveApp(registration);
		if (listener != null) {
			listener.onUserKeySet(cpId);
		}
		register(registration, userKey, pending, listener);
	}

	private void registerPendingUserKeys() {
		for (AppRegistration registration : registry.getApps()) {
			String pendingUserKey = registration.getPendingUserKey();
			// Null and empty pending keys are skipped, so an app without a key sends nothing.
			if (pendingUserKey != null && pendingUserKey.length() > 0) {
				register(registration, pendingUserKey, true, null);
			}
		}
	}

	/**
	 * On the server's answer an accepted key comes into force; a CP Id that the server does not
	 * serve marks the registration invalid and switches its notifications and tracking off.
	 */
	private void register(final AppRegistration registration, final String userKey, boolean pending,
			final ISetUserKeyListener listener) {
		xmppManager.registerUserKey(registration.getCpId(), userKey, deviceId, pending, handler,
				new XmppManager.RegistrationListener() {
			public void onResult(RegistrationResult result) {
				String cpId = registration.getCpId();
				boolean accepted = result.isRegistrationSuccessful();
				if (accepted) {
					registration.setUserKey(userKey);
					// The pending key is cleared only if it is still the registered one. Example:
					// KEY1 is sent, then setUserKey stores KEY2 before KEY1 is answered; accepting
					// KEY1 makes KEY1 the user key and leaves KEY2 pending.
					if (userKey.equals(registration.getPendingUserKey())) {
						registration.setPendingUserKey(null);
					}
					registry.saveApp(registration);
				} else if (result.getErrorCode() == ERROR_UNKNOWN_CP_ID) {
					registration.setCpIdValid(false);
					registry.saveApp(registration);
					settingsCallback.onNotificationsChanged(cpId, false);
					settingsCallback.onLocationTrackingChanged(cpId, false, 0);
				}
				if (listener != null) {
					try {
						// The third argument is the key in force after the answer. After a refusal
						// it is the earlier user key, or null when there was none.
						listener.onUserKeyRegistered(userKey, accepted, registration.getUserKey());
					} catch (RemoteException e) {
						// the caller is gone
					}
				}
			}
		});
	}
}
