/*
 * Carries one application's switches for notifications, location updates, GPS use and statistics,
 * plus two intervals and two notification icon ids, and persists them in SharedPreferences. load
 * rebuilds an instance from keys suffixed with the app index, and save writes the same keys back,
 * so the two must keep matching key names. The registry reads these values per app and merges them
 * through the setters into one combined instance.
 */
package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

/**
 * Settings associated with each SDK-using application:
 * notification delivery, location updates, statistics and
 * the icons used in notifications.
 */
class AppSettings {

    /**
     * Whether notifications are delivered.
     */
    private boolean deliverNotifications;
    
	/**
	 * Whether location updates are done.
	 */
	private boolean doLocationUpdates;
	
	/**
	 * Interval between location updates.
	 */
	private int locationUpdatesFrequency;
	
	/**
	 * Whether the GPS location provider can be used.
	 */
	private boolean useGpsProvider;
	
	/**
	 * Interval between location updates when the GPS provider is used.
	 */
	private int gpsProviderFrequency;

	/**
	 * Whether statistics are sent.
	 */
	private boolean sendAppStatistics;
	
	/**
	 * Drawable id of the notification icon.
	 */
    private int notificationIcon;
    
    /**
     * Drawable id of the notification details icon.
     */
    private int notificationDetailsIcon;
	
	/**
	 * Creates an instance having the default settings.
	 */
	public AppSettings() {
        // These defaults are repeated as fallbacks in load. A change here must be made there too,
        // or a fresh object and a loaded one with nothing stored would differ.
        this.deliverNotifications = true;
		this.doLocationUpdates = true;
		this.locationUpdatesFrequency = 5;
		this.useGpsProvider = false;
		this.gpsProviderFrequency = 20;
		this.sendAppStatistics = false;
		this.notificationIcon = 17301576;
		this.notificationDetailsIcon = 17301651;
	}

    public boolean isDeliverNotifications() {
        return deliverNotifications;
    }

    public void setDeliverNotifications(boolean deliverNotifications) {
        this.deliverNotifications = deliverNotifications;
    }

    boolean isDoLocationUpdates() {
		return doLocationUpdates;
	}
	
	void setDoLocationUpdates(boolean doLocationUpdates) {
		this.doLocationUpdates = doLocationUpdates;
	}

	public int getLocationUpdatesFrequency() {
		return locationUpdatesFrequency;
	}

	/**
	 * Any int is accepted. The registry keeps the smallest value among the valid apps doing
	 * location updates.
	 */
	public void setLocationUpdatesFrequency(int locationUpdatesFrequency) {
		this.locationUpdatesFrequency = locationUpdatesFrequency;
	}

	boolean isUseGpsProvider() {
		return useGpsProvider;
	}

	void setUseGpsProvider(boolean useGpsProvider) {
		this.useGpsProvider = useGpsProvider;
	}

	public int getGpsProviderFrequency() {
		return gpsProviderFrequency;
	}

	public void setGpsProviderFrequency(int gpsProviderFrequency) {
		this.gpsProviderFrequency = gpsProviderFrequency;
	}
	
	public boolean isSendAppStatistics() {
		return sendAppStatistics;
	}

	public void setSendAppStatistics(boolean sendAppStatistics) {
		this.sendAppStatistics = sendAppStatistics;
	}

    public int getNotificationIcon() {
		return this.notificationIcon;
	}
	
	public void setNotificationIcon(int icon) {
		this.notificationIcon = icon;
	}
	
	public int getNotificationDetailsIcon() {
		return this.notificationDetailsIcon;
	}
	
	public void setNotificationDetailsIcon(int notificationDetailsIcon) {
		this.notificationDetailsIcon = notificationDetailsIcon;
	}

	public static AppSettings load(SharedPreferences preferences, String appIdx) {

        AppSettings settings = null;
		
		// Start from the constructor defaults. Each getter below returns its default when the key
		// is absent, so an index that was never saved yields a default instance.
		boolean deliverNotifications = true;
		boolean doLocationUpdates = true;
		int locationUpdatesFrequency = 5;
		boolean useGpsProvider = false;
		int gpsProviderFrequency = 20;
		boolean sendAppStatistics = false;
		int notificationIcon = 17301576;
		int notificationDetailsIcon = 17301651;

        deliverNotifications = preferences.getBoolean("DELIVER_NOTIFICATIONS"+appIdx, deliverNotifications);
		doLocationUpdates = preferences.getBoolean("DO_LOCATION_UPDATES"+appIdx, doLocationUpdates);
		locationUpdatesFrequency = preferences.getInt("LOCATION_UPDATES_FREQUENCY"+appIdx, locationUpdatesFrequency);
		useGpsProvider = preferences.getBoolean("USE_GPS_PROVIDER"+appIdx, useGpsProvider);
		gpsProviderFrequency = preferences.getInt("GPS_PROVIDER_FREQUENCY"+appIdx, gpsProviderFrequency);
		sendAppStatistics = preferences.getBoolean("SEND_APP_STATISTICS"+appIdx, sendAppStatistics);
		// The icon keys carry no index, so every app reads the same two stored values.
		notificationIcon = preferences.getInt("NOTIFICATION_ICON", notificationIcon);
		notificationDetailsIcon = preferences.getInt("NOTIFICATION_DETAILS_ICON", notificationDetailsIcon);

		settings = new AppSettings();
        settings.setDeliverNotifications(deliverNotifications);
		settings.setDoLocationUpdates(doLocationUpdates);
		settings.setLocationUpdatesFrequency(locationUpdatesFrequency);
		settings.setUseGpsProvider(useGpsProvider);
		settings.setGpsProviderFrequency(gpsProviderFrequency);
		settings.setSendAppStatistics(sendAppStatistics);
		settings.setNotificationIcon(notificationIcon);
		settings.setNotificationDetailsIcon(notificationDetailsIcon);

        return settings;
	}

	public void save(SharedPreferences.Editor editor, String appIdx) {

        editor.putBoolean("DELIVER_NOTIFICATIONS"+appIdx, this.deliverNotifications);
		editor.putBoolean("DO_LOCATION_UPDATES"+appIdx, this.doLocationUpdates);
		editor.putInt("LOCATION_UPDATES_FREQUENCY"+appIdx, this.locationUpdatesFrequency);
		editor.putBoolean("USE_GPS_PROVIDER"+appIdx, this.useGpsProvider);
		editor.putInt("GPS_PROVIDER_FREQUENCY"+appIdx, this.gpsProviderFrequency);
		editor.putBoolean("SEND_APP_STATISTICS"+appIdx, this.sendAppStatistics);
		// Written without the index, matching load, so saving any app sets the icons seen by all
		// apps.
		editor.putInt("NOTIFICATION_ICON", this.notificationIcon);
		editor.putInt("NOTIFICATION_DETAILS_ICON", this.notificationDetailsIcon);

        // Commits on its own. Callers that put more keys into the same editor commit again
        // afterwards.
        editor.commit();
	}

    /**
     * Same result as isDeliverNotifications.
     */
    public boolean shouldDeliverNotifications() {
        return isDeliverNotifications();
    }

    /**
     * Returns true if notifications are delivered or location updates are done.
     */
    public boolean isActive() {
        // Statistics and GPS settings don't count. With notifications and location updates both
        // off, the app is inactive even if it sends statistics.
        return isDeliverNotifications() || isDoLocationUpdates();
    }
}
