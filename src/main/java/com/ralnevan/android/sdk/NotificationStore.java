/*
 * Keeps notifications that have received actions but are not yet reported, keyed by notification
 * id and CP Id. Each action is added to its notification and moves a nesting counter: view raises
 * it, clear and close lower it, and reboot resets it. A notification is sent through StatsSender
 * and removed only when it is evaluated with a nesting of zero or less.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NotificationStore {

	private List<Notification> notifications;
	
	public NotificationStore() {
		notifications = new ArrayList<Notification>();
	}
	
	/**
	 * Evaluation is held back per notification, then run once over all of them for dismiss
	 * actions, giving one report. A null cpId matches nothing.
	 */
	public void applyActionToCp(String cpId, NotificationAction action, MainService.StatsSender statsSender) {
		
		List<Notification> toEvaluateNotifications = new ArrayList<Notification>();
		for (Notification notification : notifications) {
			if (cpId != null && cpId.equals(notification.getCpId())) {
				updateNotification(cpId, notification.getNotificationId(), action, statsSender, false);
				toEvaluateNotifications.add(notification);
			}
		}
		if (NotificationAction.isDismissAction(action)) {
			dispatchNotifications(toEvaluateNotifications, statsSender);
		}
	}
	
	public void applyActionToNotification(String cpId, String notificationId, NotificationAction action, MainService.StatsSender statsSender) {
		updateNotification(cpId, notificationId, action, statsSender, true);
	}
	
	private void updateNotification(String cpId, String notificationId, NotificationAction action, MainService.StatsSender statsSender, boolean evaluate) {
		
		// With no match, a new entry is created and recorded from this action onward.
		Notification notification = findNotification(notificationId, cpId);

		if (notification == null) {
			
			notification = new Notification(notificationId, cpId);
			notifications.add(notification);
		}
		
		notification.addAction(action);
		
		// Raise the nesting level; notifications with a positive level are not sent yet.
		if (notificationId != null && "view".equals(action.getName())) {
			notification.increaseNesting();
		}
		
		String actionName = action.getName();
		
		// Reboot clears the nesting even without a notification id. Clear and close lower it only
		// when an id is given.
		if ("reboot".equals(actionName)) {
			notification.setNesting(0);
		} else if (notificationId != null && NotificationAction.isDismissAction(action) && !"view".equals(actionName)) {
			notification.decreaseNesting();
		}
		
		// Example: view on n1 raises its nesting to 1 and triggers evaluation, but n1 stays
		// stored. A later close lowers it to 0, and n1 is sent and removed.
		if (evaluate && (notificationId == null || NotificationAction.isDismissAction(action))) {
			
			List<Notification> toEvaluateNotifications = new ArrayList<Notification>();
			toEvaluateNotifications.add(notification);
			dispatchNotifications(toEvaluateNotifications, statsSender);
		}
	}
	
	private Notification findNotification(String notificationId, String cpId) {
		
		for (Notification notification : notifications) {
			// For both fields, a null id matches only a null id.
			if (((notificationId == null && notification.getNotificationId() == null) || (notificationId != null && notificationId.equals(notification.getNotificationId())))
				&&
				((cpId == null && notification.getCpId() == null) || (cpId != null && cpId.equals(notification.getCpId())))) {
				return notification;
			}
		}
		return null;
	}
	
	private void dispatchNotifications(List<Notification> toEvaluateNotifications, MainService.StatsSender statsSender) {
		
		// Nested notifications are dropped from this candidate list only. They stay stored for
		// later actions.
		for (Iterator<Notification> iterator = toEvaluateNotifications.iterator(); iterator.hasNext();) {
			if (iterator.next().getNesting() > 0) {
				iterator.remove();
			}
		}
		if (toEvaluateNotifications.size() > 0) {
			statsSender.sendNotificationStats(toEvaluateNotifications);
			for (Notification notification : toEvaluateNotifications) {
				notifications.remove(notification);
			}
		}
	}
}
