package com.ralnevan.android.sdk;

import com.ralnevan.android.sdk.IRegisterCpIdListener;
import com.ralnevan.android.sdk.ISetUserKeyListener;

interface IMainService {
	void registerCpId(String cpId, String packageName, IRegisterCpIdListener listener);
	void changeCpId(String oldCpId, String newCpId, String newPackageName, IRegisterCpIdListener listener);
	void setUserKey(String cpId, String userKey, ISetUserKeyListener listener);
	void setLocationTracking(String cpId, boolean doLocationUpdates, int locationUpdatesFrequency);
	boolean setLocationTrackingFrequency(String cpId, int frequency);
	void setGpsUsage(String cpId, boolean useGpsProvider);
	void setNotificationsDelivery(String cpId, boolean deliverNotifications);
	boolean setGpsUsageFrequency(String cpId, int frequency);
	void setAppStatisticsSending(String cpId, boolean sendAppStatistics);
	String getUserKey(String cpId);
	boolean isDeliveringNotifications(String cpId);
	boolean isTrackingLocation(String cpId);
	int getLocationTrackingFrequency(String cpId);
	boolean isUsingGps(String cpId);
	int getGpsUsageFrequency(String cpId);
	boolean isSendingAppStatistics(String cpId);
}
