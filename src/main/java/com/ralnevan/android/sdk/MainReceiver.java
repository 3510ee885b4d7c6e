/*
 * Receives system broadcasts and the SDK's own intents, and turns each one into work for other
 * components. A boot schedules a one-shot alarm that fires back into this receiver one to three
 * minutes later, carrying the boot time. When it fires, a reboot event is reported, the service
 * starts if enabled and a statistics pass is requested. Package and power changes go to
 * MainService as start-service intents that carry a SERVICE_ACTION extra. Notification actions
 * show a notification, open its target screen, report views and clears, or save settings. The two
 * power action strings are resolved once in static initialisers before onReceive compares them.
 */
package com.ralnevan.android.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * This broadcast receiver handles system and SDK events, such as reboot,
 * package changes, power changes and notification events.
 */
public final class MainReceiver extends BroadcastReceiver 
{
	/**
	 * Power related intent actions, looked up by reflection on API levels above 3.
	 */
	static String powerConnectedAction = "";
	/**
	 * Looks up Intent.ACTION_POWER_CONNECTED by reflection only when the SDK level parses above 3;
	 * any failure leaves the empty default in place.
	 */
	static
	{
    	try 
    	{
			// Build.VERSION.SDK is a string, so a non-numeric value throws NumberFormatException,
			// which the outer catch absorbs.
			if (Integer.parseInt(Build.VERSION.SDK) > 3) 
			{
				try 
				{
					Field actionField = Intent.class.getDeclaredField("ACTION_POWER_CONNECTED");
					if (actionField != null) 
					{
						// The field is static, so get(null) reads it without an instance; a null
						// result is replaced by "" so the equals call in onReceive always has a
						// receiver.
						powerConnectedAction = (String) actionField.get(null);
						if (powerConnectedAction == null) 
						{
							powerConnectedAction = "";
						}
					}
				} 
				catch (SecurityException e) 
				{
					// ignored
				} 
				catch (NoSuchFieldException e) 
				{
					// ignored
				}
				catch (IllegalArgumentException e) 
				{
					// ignored
				} 
				catch (IllegalAccessException e) 
				{
					// ignored
				}
			}
    	} 
    	catch (Exception ex) 
    	{
    		// ignored
    	}
	}
	
	/**
	 * Resolved the same way as the connected action. While it stays empty, only an intent whose
	 * action is the empty string would match its branch in onReceive.
	 */
	static String powerDisconnectedAction = "";
	static
	{
    	try 
    	{
			if (Integer.parseInt(Build.VERSION.SDK) > 3) 
			{
				try 
				{
					Field actionField = Intent.class.getDeclaredField("ACTION_POWER_DISCONNECTED");
					if (actionField != null) 
					{
						powerDisconnectedAction = (String) actionField.get(null);
						if (powerDisconnectedAction == null) 
						{
							powerDisconnectedAction = "";
						}
					}
				} 
				catch (SecurityException e) 
				{
					// ignored
				} 
				catch (NoSuchFieldException e) 
				{
					// ignored
				}
				catch (IllegalArgumentException e) 
				{
					// ignored
				} 
				catch (IllegalAccessException e) 
				{
					// ignored
				}
			}
    	} 
    	catch (Exception ex) 
    	{
    		// ignored
    	}
	}
	
    /**
     * Initialize the startup alarm and dispatch the received events.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
        // Captured once on entry, so the boot branch records when the broadcast arrived rather
        // than when the alarm later fires.
        long currentTime = System.currentTimeMillis();	// will be used for events timestamps

        // Get action
        String action = intent.getAction();
        
        // An intent without an action is ignored entirely.
        if (action != null) 
        {
	        /* 
	         * Handle boot event
	         */
	        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) 
	        {
	            // Initialize the startup alarm.
	            final int lowerBound = 1 * 60 * 1000; // one minute
	            // delay is 60,000 ms plus nextInt(120,000), which gives a range of 60,000 to
	            // 179,999 ms; for example, nextInt returning 30,000 gives a 90,000 ms (1.5 minute)
	            // delay.
	            final int upperBound = 3 * 60 * 1000; // three minutes
	            final int delay = lowerBound
	                    + new Random(System.currentTimeMillis())
	                            .nextInt(upperBound - lowerBound);
	            // Passes currentTime so the alarm intent carries the boot time as REBOOT_TIMESTAMP
	            // for the branch below.
	            setStartupDelayAlarm(context, delay, currentTime);
	        } 
	        else if ("STARTUP_DELAY_ALARM_ACTION".equals(action)) 
	        {
	            // Runs when the alarm scheduled by setStartupDelayAlarm fires.
	            try 
	            {
	                // Create manager
	                PersistentLocationManager pm = new PersistentLocationManager(context, false);
	                
	                // Save the received event
		            String cpId = pm.getRegisteredCpId();
	                // Reports -1 when the REBOOT_TIMESTAMP extra is absent.
	                PersistentLocationManager.reportDeviceEvent(context, cpId, "reboot", 
	                				intent.getLongExtra("REBOOT_TIMESTAMP", -1L));
	                
	                // Start the service if it is enabled
	                if (pm.isServiceEnabled()) {
	                    // The service starts only if enabled, but the statistics request below is
	                    // sent either way.
	                    pm.startService();
	                }
	                sendDeviceStatisticsRate(context,
	                        "DEVICE_STATISTICS_RATE_LIMIT");
	            } 
	            catch (InvalidFormatException e) 
	            {
	                // Only InvalidFormatException is caught here; any other exception propagates
	                // out of onReceive.
	                Log.e("PushSDK1050", "ERROR: " + e.getMessage(), e);
	            }
	        }
	        /*
	         * Handle package add or remove event
	         */
	        else if ((Intent.ACTION_PACKAGE_ADDED.equals(action)) ||
	        		(Intent.ACTION_PACKAGE_REMOVED.equals(action))) 
	        {
		        // EXTRA_REPLACING is true when the add or remove is part of an update, which lets
		        // the service tell an upgrade from a plain install or uninstall.
		        boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		        
		        String packageName = intent.getDataString();
		        String scheme = intent.getData().getScheme();
		        // For data "package:com.example.app", removing the scheme and colon leaves
		        // "com.example.app".
		        packageName = packageName.replace(scheme + ":", "");
	
	    		sendPackageAction(context, action, packageName, isUpdate);
	        }
	        /*
	         * Handle power connected event.
	         */
	        else if (powerConnectedAction.equals(action))
	        {
				// Both power changes request statistics with the same rate type used after boot.
				sendDeviceStatisticsRate(context, "DEVICE_STATISTICS_RATE_LIMIT");
				// try to restart our device registration
	            String cpId = new PersistentLocationManager(context, true).getRegisteredCpId();
	            // The redundant registration is requested only when a non-empty CP id is already
	            // stored.
	            if (cpId != null && cpId.length() > 0) {
				    registerCpIdRedundantly(context, cpId);
	            }
	        }
	        /*
	         * Handle power disconnected event.
	         */
	        else if (powerDisconnectedAction.equals(action))
	        {
				sendDeviceStatisticsRate(context, "DEVICE_STATISTICS_RATE_LIMIT");
	        }
	        /*
	         * Event for requesting to send the device statistics; not handled.
	         */
	        else if ("ACTION_SEND_DEVICE_STATISTICS".equals(action))
	        {
	        }
	        /*
	         * Event for requesting to send location update request; not handled.
	         */
	        else if ("ACTION_SEND_LOCATION_UPDATE".equals(action))
	        {
	        }
	        /*
	         * Event for setting a host; not handled.
	         */
	        else if ("ACTION_SET_HOST".equals(action))
	        {
	        }
	        /*
	         * Event for sending the running SDK version; not handled.
	         */
	        else if ("SEND_RUNNING_SDK_VERSION".equals(action))
	        {
	        }
	        /*
	         * Event for sending the included SDK version; not handled.
	         */
	        else if ("SEND_INCLUDED_SDK_VERSION".equals(action))
	        {
	        }
	        /*
	         * Handle notification show intent action
	         */
	        else if ("com.ralnevan.android.sdk.SHOW_NOTIFICATION".equals(action)) 
	        {
	            // Nothing is shown unless notification delivery is enabled in the stored settings.
	            PersistentLocationManager pm = new PersistentLocationManager(context, false);
	            // Make sure notification delivery is enabled
	            if (pm.isDeliveringNotifications()) 
	            {
	            	// Prepare notification data
		            String notificationId = intent
							.getStringExtra("NOTIFICATION_ID");
		            // Get the provided CP ID
		            String cpId = intent
		            		.getStringExtra("NOTIFICATION_CP_ID");
	                String ticker = intent
	                        .getStringExtra("NOTIFICATION_TICKER");
	                String title = intent
	                        .getStringExtra("NOTIFICATION_TITLE");
	                String details = intent
	                        .getStringExtra("NOTIFICATION_DETAILS");
	                String link = intent
	                        .getStringExtra("NOTIFICATION_URL");
	                // Boxed so that an absent group id reaches Notifier as null instead of -1.
	                Integer groupId = null;
	                if (intent.hasExtra("NOTIFICATION_GROUP_ID")) {
	                	groupId = intent
	                			.getIntExtra("NOTIFICATION_GROUP_ID", -1);
	                }
	                boolean displayPicture = intent
	                        .getBooleanExtra(
	                                "NOTIFICATION_SHOW_THUMBS", false);
	                // action data:
	                String actionComponent = intent.getStringExtra("NOTIFICATION_ACTION_COMPONENT");
	                String actionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
	                String actionName = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
	                String actionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
	                String actionData = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
	                // location data:
	                Double lat = intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000);
	                // -1000 lies outside every valid latitude and longitude, so it marks a missing
	                // location; both values are boxed to Double for Notifier.
	                Double lng = intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000);

	                // Show notification
	                final int notificationIcon = getNotificationIcon(context);
	                // The icon is taken from getNotificationIcon just above, falling back to the
	                // app icon or the default resource.
	                Notifier notifier = new Notifier(context);
 	                notifier.showNotification(notificationId, title, details,
	                		notificationIcon, ticker, link, cpId, displayPicture,
	                		actionComponent, actionLabel, actionName, actionCategories, actionData, lat, lng, groupId);
	            }
	        }
	        /*
	         * Handle notification click intent action
	         */
	        else if ("com.ralnevan.android.sdk.NOTIFICATION_CLICKED".equals(action)) 
	        {
	        	// Prepare notification data
	            String notificationId = intent.getStringExtra("NOTIFICATION_ID");
	            // Get the provided CP ID
	            String cpId = intent.getStringExtra("NOTIFICATION_CP_ID");

				// Report that the notification was opened
				PersistentLocationManager.reportNotificationEvent(context, notificationId, cpId, "view", System.currentTimeMillis());

                // When the component extra equals "notification", the click forwards directly to
                // the action target. Any other value, including null, opens
                // NotificationDetailsActivity with the notification's extras copied across.
                String className = intent.getStringExtra("NOTIFICATION_ACTION_COMPONENT");
				String actionName = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
                String actionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
                String actionData = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
                String url = intent.getStringExtra("NOTIFICATION_URL");
                Double lat = intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000);
                Double lng = intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000);

				Intent intentActivity = null;

                if ("notification".equals(className)) {
                	// An action name that starts with this app's package name is treated as an
                	// activity inside the app and resolved to an explicit class; any other
                	// non-blank name becomes an implicit action.
                	boolean hasAction = actionName != null && actionName.trim().length() > 0;
                	boolean inApp = hasAction && actionName.startsWith(context.getPackageName());
                	if (hasAction && inApp) {
                		// make sure we actually have a compatible activity to forward to
                		intentActivity = new Intent();
                		// If this returns null, intentActivity stays an empty Intent that gets
                		// only the new-task flag below.
                		String activityClassName = Notifier.resolveActivityClassName(context, actionName, actionCategories, actionData);
                		if (activityClassName != null) {
                			intentActivity.setClassName(context.getPackageName(), activityClassName);
                			Notifier.addCategories(intentActivity, actionCategories);
                			if (actionData != null && actionData.trim().length() > 0) {
                				// Encodes the action data into the path of a fixed URI;
                				// NotificationActivity.decodeUriData strips the leading "/" and
                				// decodes it, so "a b" travels as "/a%20b" and comes back as "a
                				// b".
                				intentActivity.setData(Uri.parse("notif://notification.push.example/" + Uri.encode(actionData)));
                			}
                			else {
                				// With no action data, the intent is tried as built; only when
                				// nothing resolves is the bare notif URI set as its data.
                				ResolveInfo ri = context.getPackageManager().resolveActivity(intentActivity, 0);
                				if (ri == null || ri.activityInfo == null) {
                					if (actionData == null || actionData.trim().length() == 0) {
                						intentActivity.setData(Uri.parse("notif://notification.push.example/"));
                					}
                				}
                			}
                		}
                	} else if (hasAction) {
                		// A foreign action becomes an implicit intent, and its data is parsed as a
                		// raw URI rather than encoded into the notif URI.
                		intentActivity = new Intent(actionName);
                		Notifier.addCategories(intentActivity, actionCategories);
                		if (actionData != null && actionData.trim().length() > 0) {
                            intentActivity.setData(Uri.parse(actionData));
                		}
                	} else {
                    	// With no action name, the notification URL is opened in any browsable
                    	// VIEW handler; a null URL leaves a VIEW intent without data.
                    	intentActivity = new Intent(Intent.ACTION_VIEW);
                    	intentActivity.addCategory(Intent.CATEGORY_BROWSABLE);
                    	if (url != null) {
                    		intentActivity.setData(Uri.parse(url));
                    	}
                	}
                	// The new-task flag is required because startActivity is called from a
                	// receiver context rather than an activity.
                	intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                	String title = intent.getStringExtra("NOTIFICATION_TITLE");
	                String details = intent.getStringExtra("NOTIFICATION_DETAILS");
	                String ticker = intent.getStringExtra("NOTIFICATION_TICKER");
	                String actionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
	                boolean displayPicture = intent.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false);

                    String applicationPackage = context.getPackageName();
                    // The class name comes from this SDK's activity while the package is the host
                    // app's, so the activity must be declared in the host app's manifest.
                    String classNameOfNotification = NotificationDetailsActivity.class.getName();
                    intentActivity = new Intent();
                    intentActivity.setClassName(applicationPackage, classNameOfNotification);
					intentActivity.putExtra("NOTIFICATION_ID", notificationId);
					intentActivity.putExtra("NOTIFICATION_CP_ID", cpId);
					intentActivity.putExtra("NOTIFICATION_TICKER", ticker);
                    intentActivity.putExtra("NOTIFICATION_TITLE", title);
                    intentActivity.putExtra("NOTIFICATION_DETAILS", details);
                    intentActivity.putExtra("NOTIFICATION_URL", url);
                    intentActivity.putExtra("NOTIFICATION_SHOW_THUMBS", displayPicture);
                    intentActivity.putExtra("NOTIFICATION_ACTION_COMPONENT", className);
                    intentActivity.putExtra("NOTIFICATION_ACTION_LABEL", actionLabel);
                    intentActivity.putExtra("NOTIFICATION_ACTION_NAME", actionName);
                    intentActivity.putExtra("NOTIFICATION_ACTION_CATEGORIES", actionCategories);
                    intentActivity.putExtra("NOTIFICATION_ACTION_DATA", actionData);
                    intentActivity.putExtra("NOTIFICATION_LOCATION_LATITUDE", lat);
                    intentActivity.putExtra("NOTIFICATION_LOCATION_LONGITUDE", lng);
                    long time = System.currentTimeMillis();
                    // The current time in milliseconds gives each details intent a distinct data
                    // URI.
                    intentActivity.setData(Uri.parse("notif://notification.push.example/" + time));
                    intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
				try {
                    context.startActivity(intentActivity);
                } catch (ActivityNotFoundException anfe) {
                    // A missing handler produces a toast instead of an exception escaping
                    // onReceive.
                    Toast.makeText(context, "No app found to handle this request", Toast.LENGTH_LONG).show();
                }
	        }
	        /*
	         * Handle notification clear intent action
	         */
	        else if ("com.ralnevan.android.sdk.NOTIFICATION_CLEARED".equals(action)) 
	        {
	        	// Prepare notification data
	            String notificationId = intent
						.getStringExtra("NOTIFICATION_ID");
	            // Get the provided CP ID
	            String cpId = intent
	            		.getStringExtra("NOTIFICATION_CP_ID");

				// Report that the notification was cleared
				PersistentLocationManager.reportNotificationEvent(context, notificationId, cpId, "clear", System.currentTimeMillis());
	        }
	        /*
	         * Handle settings service version intent action
	         */
	        else if ("com.ralnevan.android.sdk.SEND_SETTINGS".equals(action)) 
	        {
				PersistentLocationManager pm = new PersistentLocationManager(context, false);
				// -1 marks a missing extra, so nothing is saved; a real version of -1 cannot be
				// stored this way.
				int serviceVersion = intent.getIntExtra("APP_SETTINGS_SERVICE_VERSION", -1);
				if (serviceVersion != -1 ) {
					pm.saveServiceVersion(serviceVersion);
				}
	        }
	        /*
	         * Handle save registered CP ID intent action 
	         */
	        else if ("com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID".equals(action))
	        {
	        	// get registered CP ID
	        	String registeredCpId = intent.getStringExtra("APP_SETTINGS_CP_ID");
	        	// save CP ID (registered CP ID) in the SDK preferences
	            new PersistentLocationManager(context, false).saveRegisteredCpId(registeredCpId);	    		
		    }
	        /*
	         * Handle save user key (device token) intent action
	         */
	        else if ("com.ralnevan.android.sdk.SAVE_USER_KEY".equals(action)) 
	        {
	        	// get user key (device token)
	        	String userKey = intent.getStringExtra("APP_SETTINGS_USER_KEY");
	        	// save user key in the SDK preferences
	            new PersistentLocationManager(context, false).saveUserKey(userKey);	    		
		    }
        }
    }

    /**
     * Set/reset the startup delay alarm
     * 
     * @param context
     * @param delay
     * @param rebootTime
     */
    public static void setStartupDelayAlarm(final Context context, final long delay, 
    											final long rebootTime) 
    {
        // Create intent
       	Intent startupAlarmIntent = new Intent(context, MainReceiver.class);
        // This action string matches the alarm branch in onReceive. The pending intent uses
        // request code 15290 with FLAG_ONE_SHOT, so it delivers once. AlarmManager.set with an
        // equal PendingIntent replaces a pending alarm instead of adding a second one. RTC_WAKEUP
        // wakes the device, and the delay is counted from now, not from rebootTime.
        startupAlarmIntent.setAction("STARTUP_DELAY_ALARM_ACTION");
        // put the reboot time as extra
        startupAlarmIntent.putExtra("REBOOT_TIMESTAMP", rebootTime);
        // Create pending intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                15290,
                startupAlarmIntent,
                PendingIntent.FLAG_ONE_SHOT);
        // Create alarm
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Reset alarm delay
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + delay, pendingIntent);
    }

    /**
     * Send a service command of type package changed
     * 
     * @param context
     * @param action
     * @param packageName
     * @param isUpdate
     */
    private void sendPackageAction(Context context, String action, String packageName, boolean isUpdate) 
    {
    	// Create intent
        Intent i = MainService.createServiceIntent(context);
        // SERVICE_ACTION selects the handler in MainService, while the original broadcast action
        // travels separately in PACKAGE_ACTION.
        i.putExtra("SERVICE_ACTION",
                "SERVICE_ACTION_PACKAGE");
        i.putExtra("PACKAGE_ACTION", action);
        i.putExtra("PACKAGE_NAME", packageName);
        i.putExtra(Intent.EXTRA_REPLACING, isUpdate);
        // Start the service
        context.startService(i);
    }

    /**
     * Allow the service to send the device statistics now.
     * 
     * @param context Android Context
     * @param statsRateType type of statistics rate which can be sent.
     */
    private static void sendDeviceStatisticsRate(final Context context, final String statsRateType) 
    {
        // Create intent
        Intent i = MainService.createServiceIntent(context);
        i.putExtra("SERVICE_ACTION",
                "SERVICE_ACTION_DEVICE_STATISTICS");
        // Every caller in this receiver passes DEVICE_STATISTICS_RATE_LIMIT.
        i.putExtra("DEVICE_STATISTICS_RATE", statsRateType);
        // Start the service
        context.startService(i);
    }

    /**
     * Ask the service to register the CP ID redundantly.
     *
     * @param cpId the CP Id
     */
    private static void registerCpIdRedundantly(Context context, String cpId) {
        // Create intent
        Intent i = MainService.createServiceIntent(context);
        // Carries the CP id under the same APP_SETTINGS_CP_ID key that the save-CP-id broadcast
        // uses.
        i.putExtra("SERVICE_ACTION", "SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY");
        i.putExtra("APP_SETTINGS_CP_ID", cpId);
        // Start the service
        context.startService(i);
    }

	/**
	 * Read the notification icon from the {@link SharedPreferences}. If it is
	 * not set, use the application icon where supported, else the default
	 * resources icon.
	 * 
	 * @param context
	 *            the content for which its icon are retrieved
	 * @return the Resource Id for the context icon if it is specified otherwise
	 *         returns the default from the resources.
	 */
	private int getNotificationIcon(Context context) 
	{
		// Reads from the host app's AppPreferences, the same file ClientMetrics uses; a missing
		// key yields the default resource id.
		SharedPreferences preferences = context.getSharedPreferences(
				"AppPreferences", Context.MODE_PRIVATE);

		// 17301576 is the default system notification icon resource id
		int icon = preferences.getInt("NOTIFICATION_ICON",
				17301576);

		// A non-positive or default stored value falls back to the application icon; any other
		// positive value, such as a stored id of 42, is returned unchanged.
		if (icon <= 0 || icon == 17301576) 
		{
			// Normalised first, so a zero or negative value is never returned if the reflection
			// below fails.
			icon = 17301576;
			try 
			{
				// above API 3 we can read getApplicationInfo()
			    // PackageItemInfo.icon
				if (Integer.parseInt(Build.VERSION.SDK) > 3) 
				{
				    // The method is found on ContextWrapper, so invoke succeeds only for a context
				    // of that type; otherwise it throws, the catch swallows it and the default
				    // stays.
				    Method applicationInfoMethod = ContextWrapper.class.getDeclaredMethod("getApplicationInfo");
				    if (applicationInfoMethod != null) 
				    {
				        Object result = applicationInfoMethod.invoke(context);
				        if (result != null) 
				        {
        				    PackageItemInfo info = (PackageItemInfo)result;
        				    // The application's icon field is used as is; an app with no icon
        				    // gives 0, which is then returned.
        				    icon = info.icon;
        				}
				    }
				}
			} 
			catch (Exception ex) 
			{
			}
		}

		return icon;
	}
}
