/*
 * Builds a StatsData of device facts for every request and passes it to a
 * MainService.StatsCallback. Device statistics can be held back when unchanged, by comparing a
 * hash of their XML with the hash stored in SdkPreferences. Package events are always passed on,
 * with their action, name and timestamp added.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Gathers the device's statistics and package events and hands them to a callback.
 */
class StatsRequester {

	public StatsRequester() {
	}

	/**
	 * Hands the device's statistics, with the installed packages when apps is set, to the callback.
	 * With onlyIfChanged they go only when they differ from the last ones handed on, whose hash is
	 * kept as hashToken in SdkPreferences.
	 */
	public void sendDeviceStatistics(Context context, String deviceId, MainService.StatsCallback callback,
			boolean onlyIfChanged, boolean apps) {
		StatsData stats = deviceStatistics(context, deviceId, apps);
		// The hash covers the whole XML, including the package list when apps is set, so
		// installing or removing an app also counts as a change.
		String hash = Integer.toHexString(stats.toXml().hashCode());
		SharedPreferences preferences = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
		if (onlyIfChanged && hash.equals(preferences.getString("hashToken", ""))) {
			return;
		}
		// The hash is stored even when onlyIfChanged is false, so the next checked call compares
		// against this send.
		preferences.edit().putString("hashToken", hash).commit();
		callback.onStats(stats);
	}

	/**
	 * Hands one package event (added or removed) to the callback.
	 */
	public void sendPackageStatistics(Context context, String deviceId, MainService.StatsCallback callback,
			String packageAction, String packageName, long timestamp, boolean apps) {
		StatsData stats = deviceStatistics(context, deviceId, apps);
		stats.put("packageAction", packageAction);
		stats.put("packageName", packageName);
		stats.put("timestamp", timestamp);
		callback.onStats(stats);
	}

	private StatsData deviceStatistics(Context context, String deviceId, boolean apps) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		StatsData stats = new StatsData();
		stats.put("deviceId", deviceId);
		stats.put("sdkVersion", 1050);
		stats.put("manufacturer", Build.MANUFACTURER);
		stats.put("model", Build.MODEL);
		stats.put("osVersion", Build.VERSION.RELEASE);
		stats.put("operator", telephonyManager.getNetworkOperatorName());
		stats.put("locale", Locale.getDefault().toString());
		if (apps) {
			// Each installed package is listed by name only.
			for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
				stats.addPackage(info.packageName);
			}
		}
		return stats;
	}
}
