/*
 * Turns a notification's fields into a status bar entry whose tap and removal each fire a
 * broadcast to MainReceiver with the same extras. The entry's id decides replacement: an equal id,
 * from a shared groupId or an equal notificationId, overwrites the earlier entry and updates its
 * pending intents in place. resolveActivityClassName and findActivity query the package manager
 * for in-app activities of an action. Their intents are built with addCategories, which
 * NotificationDetailsActivity also uses for its action intents.
 */
package com.ralnevan.android.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Posts the SDK's notifications to the status bar. Tapping one broadcasts
 * NOTIFICATION_CLICKED and removing it broadcasts NOTIFICATION_CLEARED to
 * MainReceiver, with the notification's data as extras.
 */
class Notifier {

	/**
	 * Base of the data URIs that in-app notification actions receive (see MainReceiver).
	 */
	private static final String IN_APP_DATA_URI = "notif://notification.push.example/";
	
	private Context context;
	
	public Notifier(Context context) {
		this.context = context;
	}
	
	/**
	 * Shows the notification. Its NotificationManager id is groupId when given, so notifications
	 * of one group replace each other, else the hash code of notificationId (0 for null). The
	 * click and clear broadcasts use request codes 2 * id and 2 * id + 1.
	 */
	public void showNotification(String notificationId, String title, String details, int icon,
			String ticker, String link, String cpId, boolean displayPicture,
			String actionComponent, String actionLabel, String actionName, String actionCategories,
			String actionData, Double lat, Double lng, Integer groupId) {
		
		int id;
		if (groupId != null) {
			id = groupId.intValue();
		} else {
			// Example: two calls without a groupId but with the same notificationId get the same
			// id, so the second entry replaces the first.
			id = notificationId != null ? notificationId.hashCode() : 0;
		}
		
		Intent clicked = new Intent(context, MainReceiver.class);
		clicked.setAction("com.ralnevan.android.sdk.NOTIFICATION_CLICKED");
		Intent cleared = new Intent(context, MainReceiver.class);
		cleared.setAction("com.ralnevan.android.sdk.NOTIFICATION_CLEARED");
		// Both intents carry identical extras, so the receiver gets the full notification data
		// whether the entry was tapped or cleared.
		for (Intent intent : new Intent[] { clicked, cleared }) {
			intent.putExtra("NOTIFICATION_ID", notificationId);
			intent.putExtra("NOTIFICATION_CP_ID", cpId);
			intent.putExtra("NOTIFICATION_TICKER", ticker);
			intent.putExtra("NOTIFICATION_TITLE", title);
			intent.putExtra("NOTIFICATION_DETAILS", details);
			intent.putExtra("NOTIFICATION_URL", link);
			intent.putExtra("NOTIFICATION_SHOW_THUMBS", displayPicture);
			intent.putExtra("NOTIFICATION_ACTION_COMPONENT", actionComponent);
			intent.putExtra("NOTIFICATION_ACTION_LABEL", actionLabel);
			intent.putExtra("NOTIFICATION_ACTION_NAME", actionName);
			intent.putExtra("NOTIFICATION_ACTION_CATEGORIES", actionCategories);
			intent.putExtra("NOTIFICATION_ACTION_DATA", actionData);
			// Coordinates are only added when present, so a missing coordinate shows as an absent
			// extra rather than as 0.0.
			if (lat != null) {
				intent.putExtra("NOTIFICATION_LOCATION_LATITUDE", lat.doubleValue());
			}
			if (lng != null) {
				intent.putExtra("NOTIFICATION_LOCATION_LONGITUDE", lng.doubleValue());
			}
		}
		// An even request code for the click and an odd one for the clear keep the two pending
		// intents of one id apart: id 5 uses 10 and 11. FLAG_UPDATE_CURRENT swaps in the new
		// extras when a pending intent with that code already exists.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 2 * id, clicked,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 2 * id + 1, cleared,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// setAutoCancel removes the entry from the status bar once it is tapped.
		android.app.Notification notification = new android.app.Notification.Builder(context)
				.setSmallIcon(icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(details)
				.setContentIntent(contentIntent)
				.setDeleteIntent(deleteIntent)
				.setAutoCancel(true)
				.build();
		
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}
	
	/**
	 * Returns the class name of an activity of this app's package that handles the action with
	 * the categories and data, or null. The data is matched as MainReceiver delivers it to such
	 * an activity: notif://notification.push.example/ followed by the encoded data; with no
	 * data, an activity is looked for without data, then with that URI's root.
	 */
	static String resolveActivityClassName(Context context, String action, String categories,
			String data) {
		if (action == null || action.trim().length() == 0) {
			return null;
		}
		// The data is percent-encoded before it is appended, so data "a b" is looked up as the
		// base URI plus a%20b.
		if (data != null && data.trim().length() > 0) {
			return findActivity(context, action, categories, Uri.parse(IN_APP_DATA_URI + Uri.encode(data)));
		}
		// Without data, an activity that needs no data is tried first, and only then one that
		// accepts the bare base URI.
		String className = findActivity(context, action, categories, null);
		if (className == null) {
			className = findActivity(context, action, categories, Uri.parse(IN_APP_DATA_URI));
		}
		return className;
	}
	
	/**
	 * Adds each category of the comma separated list, trimmed; empty ones are skipped.
	 */
	static void addCategories(Intent intent, String categories) {
		if (categories == null) {
			return;
		}
		// trim removes spaces and empty pieces are skipped, so " a, ,b," adds just a and b.
		for (String category : categories.split(",")) {
			category = category.trim();
			if (category.length() > 0) {
				intent.addCategory(category);
			}
		}
	}
	
	private static String findActivity(Context context, String action, String categories, Uri data) {
		Intent intent = new Intent(action);
		addCategories(intent, categories);
		if (data != null) {
			intent.setData(data);
		}
		// Activities of other packages are skipped, and the first one of this app's package in the
		// returned order wins.
		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
		if (infos != null) {
			for (ResolveInfo info : infos) {
				if (info.activityInfo != null
						&& context.getPackageName().equals(info.activityInfo.packageName)) {
					return info.activityInfo.name;
				}
			}
		}
		return null;
	}
}
