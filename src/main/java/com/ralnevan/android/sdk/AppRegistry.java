/*
 * Keeps the list of registered applications loaded from the "SdkPreferences" file, looks them up,
 * adds new ones and writes them back through a task runner. Apps are stored under indices 0 to
 * SDK_APPS_COUNT - 1, and each index becomes the key suffix used by AppRegistration.
 * aggregateSettings merges the per-app settings into one AppSettings. The first call made before
 * the settings flag is stored runs a one-off task and records that it has run.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

class AppRegistry {

	/**
	 * Static, so every instance in the process sees the value read by the most recently
	 * constructed registry.
	 */
	private static boolean hasAppsSettings = false;
	
	private SharedPreferences preferences;
	
	private SharedPreferences.Editor editor;
	
	private List<AppRegistration> apps;
	
	private MainService.TaskRunner executor;
	
	public AppRegistry(Context context, MainService.TaskRunner executor) {
		
		this.preferences = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
		// This one editor is used for all writes, including the ones run later on the executor.
		this.editor = this.preferences.edit();
		this.apps = loadApps(this.preferences);
		
		hasAppsSettings = this.preferences.getBoolean("HAS_APPS_SETTINGS", hasAppsSettings);
		
		this.executor = executor;
	}
	
	/**
	 * Combines the settings of all registered apps. A flag is on if it is on for any
	 * app with a valid CP Id; the frequencies take the smallest value among the apps
	 * doing location updates. If no app settings were stored yet, the given task is
	 * run instead and the default combined values are returned.
	 * @return an aggregated AppSettings instance
	 */
	public AppSettings aggregateSettings(Runnable firstRunTask) {
		AppSettings combinedSettings = new AppSettings();
        boolean deliverNotifications = false;
		boolean doLocationUpdates = false;
		int locationFrequency = Integer.MAX_VALUE;
		boolean useGps = false;
		int gpsFrequency = Integer.MAX_VALUE;
		boolean sendAppStatistics = false;
		
		// When the flag is off, or no apps are loaded, the loop is skipped: all flags stay false
		// and both frequencies stay Integer.MAX_VALUE.
		if (hasAppsSettings) {

			if (this.apps != null && this.apps.size() > 0) {

				for (AppRegistration appReg : this.apps) {

					AppSettings appSettings = appReg.getSettings();

                    deliverNotifications = deliverNotifications || (appReg.isCpIdValid() && appSettings.isDeliverNotifications());
					doLocationUpdates = doLocationUpdates || (appReg.isCpIdValid() && appSettings.isDoLocationUpdates());
					// Example: A (valid, location 10, GPS on at 30), B (valid, location 5, GPS
					// off) and C (invalid, location 1) give locationFrequency 5, useGps true and
					// gpsFrequency 30. C is ignored.
					if (appReg.isCpIdValid() && appReg.getSettings().isDoLocationUpdates()) {
						locationFrequency = Math.min(locationFrequency, appReg.getSettings().getLocationUpdatesFrequency());
						useGps = useGps || appReg.getSettings().isUseGpsProvider();
						if (appReg.getSettings().isUseGpsProvider()) {
							gpsFrequency = Math.min(gpsFrequency, appReg.getSettings().getGpsProviderFrequency());
						}
					}
					sendAppStatistics = sendAppStatistics || (appReg.isCpIdValid() && appSettings.isSendAppStatistics());
				}
				// A value still at MAX_VALUE means no valid app does location updates, or none of
				// them uses GPS, so 5 is used instead.
				if (locationFrequency == Integer.MAX_VALUE) {
					locationFrequency = 5;
				}
				if (gpsFrequency == Integer.MAX_VALUE) {
					gpsFrequency = 5;
				}
			}
		} else if (firstRunTask != null) {
			firstRunTask.run();
			hasAppsSettings = true;
			this.editor.putBoolean("HAS_APPS_SETTINGS", hasAppsSettings);
			this.editor.commit();
		}

        combinedSettings.setDeliverNotifications(deliverNotifications);
		combinedSettings.setDoLocationUpdates(doLocationUpdates);
		combinedSettings.setLocationUpdatesFrequency(locationFrequency);
		combinedSettings.setUseGpsProvider(useGps);
		combinedSettings.setGpsProviderFrequency(gpsFrequency);
		combinedSettings.setSendAppStatistics(sendAppStatistics);
		
		return combinedSettings;
	}

	public List<AppRegistration> getApps() {
		return this.apps;
	}

	private List<AppRegistration> loadApps(SharedPreferences preferences) {
	
		AppRegistration appRegistration;

		int count = preferences.getInt("SDK_APPS_COUNT", 0);
		List<AppRegistration> apps = new ArrayList<AppRegistration>();
		
        for (int idx = 0; idx < count; idx++) {
        	
        	appRegistration = AppRegistration.load(preferences, Integer.toString(idx));
        	if (appRegistration != null) {
        		apps.add(appRegistration);
        	}
        }
        
        return apps;
	}

	AppRegistration findAppByCpId(String cpId) {
		return findApp(cpId, 0);
	}
	
	/**
	 * Finds an app by its CP Id (compareField 0) or its package name (compareField 1).
	 */
	AppRegistration findApp(String value, int compareField) {
		
		// A null or empty value returns null. Any compareField other than 0 or 1 compares against
		// an empty string, so nothing matches.
		if (value != null && value.length() > 0) {
			for (AppRegistration appRegistration : this.apps) {
				String fieldToCompare = "";
				if (compareField == 0) {
					fieldToCompare = appRegistration.getCpId();
				} else if (compareField == 1) {
					fieldToCompare = appRegistration.getPackageName();
				}
				if (value.equals(fieldToCompare)) {
					return appRegistration;
				}
			}
		}
		return null;
	}

	public List<String> getLocationCpIds() {
		
		List<String> cpIds = new ArrayList<String>();
		
		AppSettings settings = null;
		for (AppRegistration appRegistration : this.apps) {
			settings = appRegistration.getSettings();
			// Apps are included by their settings alone, whether or not their CP Id is valid.
			if (settings.isDoLocationUpdates()) {
				cpIds.add(appRegistration.getCpId());
			}
		}
		
		return cpIds;
	}

	public boolean addApp(AppRegistration app) {
		boolean result = false;
		// contains uses AppRegistration.equals, so an app whose CP Id is already registered is not
		// added and false is returned.
		if (!this.apps.contains(app)) {
			result = this.apps.add(app);
			saveApp(app);
		}
		return result;
	}
	
	public void saveApp(final AppRegistration app) {
		this.executor.submit(new Runnable() {
			@Override
			public void run() {
				// The index is looked up when the task runs, by CP Id equality. The count is the
				// list size at that moment.
				app.save(AppRegistry.this.editor, Integer.toString(AppRegistry.this.apps.indexOf(app)));
		    	AppRegistry.this.editor.putInt("SDK_APPS_COUNT", AppRegistry.this.apps.size());
		    	AppRegistry.this.editor.commit();
			}
		});
	}
}
