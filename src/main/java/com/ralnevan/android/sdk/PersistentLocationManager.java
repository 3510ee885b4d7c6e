/*
 * Gives the host app one object for its SDK settings and service control, backed by the private
 * AppPreferences store. Its static entry points turn reported events into NotificationAction
 * records. These all go into one process-wide NotificationStore and lock it, so events from
 * different threads are applied one at a time, and each passes a fresh MainService.StatsSender.
 * isServiceEnabled and isDeliveringNotifications only reflect a CP Id once saveRegisteredCpId has
 * stored it.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's entry point in the app: keeps the app's SDK preferences
 * ("AppPreferences"), starts the service and records notification events.
 */
public class PersistentLocationManager {

	/**
	 * The one store of the process; every access synchronizes on it.
	 */
	private static final NotificationStore notificationStore = new NotificationStore();
	
	private Context context;
	
	/**
	 * @param flag when true, the service is started if it is enabled
	 */
	public PersistentLocationManager(Context context, boolean flag) {
		this.context = context;
		// The enabled check runs only once, at construction; later changes to the settings do not
		// start the service.
		if (flag && isServiceEnabled()) {
			startService();
		}
	}
	
	/**
	 * The CP Id saved by saveRegisteredCpId, or null.
	 */
	public String getRegisteredCpId() {
		return getPreferences().getString("REGISTERED_CP_ID", null);
	}
	
	public void saveRegisteredCpId(String cpId) {
		// commit writes synchronously, so the value is stored before the call returns.
		getPreferences().edit().putString("REGISTERED_CP_ID", cpId).commit();
	}
	
	public void saveUserKey(String userKey) {
		getPreferences().edit().putString("USER_KEY", userKey).commit();
	}
	
	public void saveServiceVersion(int serviceVersion) {
		getPreferences().edit().putInt("SERVICE_VERSION", serviceVersion).commit();
	}
	
	public void startService() {
		context.startService(MainService.createServiceIntent(context));
	}
	
	/**
	 * Whether the service's settings for the registered CP Id are active.
	 */
	public boolean isServiceEnabled() {
		return getAppSettings().isActive();
	}
	
	/**
	 * Whether the service's settings for the registered CP Id deliver notifications.
	 */
	public boolean isDeliveringNotifications() {
		return getAppSettings().shouldDeliverNotifications();
	}
	
	/**
	 * Records a device event (e.g. "reboot") on every stored notification of the CP.
	 */
	public static void reportDeviceEvent(Context context, String cpId, String name, long timestamp) {
		// The action has no class name; only notification activity events set one.
		NotificationAction action = createAction(name, null, timestamp);
		synchronized (notificationStore) {
			notificationStore.applyActionToCp(cpId, action, new MainService.StatsSender(context));
		}
	}
	
	/**
	 * Records an event (e.g. "view", "clear") on one notification.
	 */
	public static void reportNotificationEvent(Context context, String notificationId, String cpId,
			String name, long timestamp) {
		reportNotificationActivityEvent(context, notificationId, cpId, name, null, timestamp);
	}
	
	/**
	 * Records an event of a notification activity (e.g. "open", "close") on one notification.
	 */
	public static void reportNotificationActivityEvent(Context context, String notificationId, String cpId,
			String name, String className, long timestamp) {
		NotificationAction action = createAction(name, className, timestamp);
		synchronized (notificationStore) {
			notificationStore.applyActionToNotification(cpId, notificationId, action,
					new MainService.StatsSender(context));
		}
	}
	
	private static NotificationAction createAction(String name, String className, long timestamp) {
		NotificationAction action = new NotificationAction();
		action.setName(name);
		action.setClassName(className);
		action.setTimestamp(timestamp);
		return action;
	}
	
	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * The service's settings for the registered CP Id, or the defaults when no app is
	 * registered under it.
	 */
	private AppSettings getAppSettings() {
		// A new AppRegistry is built on every call and looked up with the currently saved CP Id.
		AppRegistration app = new AppRegistry(context, null).findAppByCpId(getRegisteredCpId());
		if (app == null) {
			// Without a matching registration, isServiceEnabled and isDeliveringNotifications
			// answer with the defaults of a new AppSettings.
			return new AppSettings();
		}
		return app.getSettings();
	}
}
