/*
 * Holds one notification's ids, an ordered list of actions and a nesting counter. writeToBundle
 * flattens it into an Android Bundle, so many records can share one Bundle under different idx
 * suffixes. readFromBundle reverses this on an existing or fresh instance, passing each action to
 * NotificationAction with the same suffix scheme.
 */
package com.ralnevan.android.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics record of one notification of a CP: the actions done on it and
 * its nesting level. Identity is object identity.
 */
class Notification {

	private String notificationId;
	
	private String cpId;
	
	private List<NotificationAction> actions;
	
	/**
	 * Changed one step at a time by increaseNesting and decreaseNesting, or set directly by
	 * setNesting.
	 */
	private int nesting;
	
	public Notification() {
		this(null, null);
	}
	
	public Notification(String notificationId, String cpId) {
		this.notificationId = notificationId;
		this.cpId = cpId;
		this.actions = new ArrayList<NotificationAction>();
		this.nesting = 0;
	}
	
	public String getNotificationId() {
		return notificationId;
	}
	
	public String getCpId() {
		return cpId;
	}
	
	/**
	 * The recorded actions, in the order they were added; never null.
	 */
	public List<NotificationAction> getActions() {
		return actions;
	}
	
	public void addAction(NotificationAction action) {
		actions.add(action);
	}
	
	public int getNesting() {
		return nesting;
	}
	
	public void setNesting(int nesting) {
		this.nesting = nesting;
	}
	
	public void increaseNesting() {
		nesting++;
	}
	
	public void decreaseNesting() {
		nesting--;
	}
	
	/**
	 * Keys carry the idx suffix (NOTIFICATION_ID, NOTIFICATION_CP_ID, NOTIFICATION_NESTING,
	 * NOTIFICATION_ACTIONS_COUNT); action j is written with the suffix idx + "_" + j, e.g.
	 * ACTION_NAME2_0, so entries of one Bundle do not collide.
	 */
	public void writeToBundle(Bundle bundle, String idx) {
		bundle.putString("NOTIFICATION_ID" + idx, notificationId);
		bundle.putString("NOTIFICATION_CP_ID" + idx, cpId);
		bundle.putInt("NOTIFICATION_NESTING" + idx, nesting);
		// The count is written so readFromBundle knows how many action suffixes to read back: idx
		// "2" with three actions uses the suffixes 2_0, 2_1 and 2_2.
		bundle.putInt("NOTIFICATION_ACTIONS_COUNT" + idx, actions.size());
		for (int j = 0; j < actions.size(); j++) {
			actions.get(j).writeToBundle(bundle, idx + "_" + j);
		}
	}
	
	/**
	 * Reads what writeToBundle wrote under idx, replacing this record's data. Missing keys read
	 * as null ids, nesting 0 and no actions.
	 */
	public Notification readFromBundle(Bundle bundle, String idx) {
		notificationId = bundle.getString("NOTIFICATION_ID" + idx);
		cpId = bundle.getString("NOTIFICATION_CP_ID" + idx);
		nesting = bundle.getInt("NOTIFICATION_NESTING" + idx, 0);
		// A new list replaces the old one, so a list fetched earlier through getActions keeps the
		// previous actions.
		actions = new ArrayList<NotificationAction>();
		int count = bundle.getInt("NOTIFICATION_ACTIONS_COUNT" + idx, 0);
		for (int j = 0; j < count; j++) {
			actions.add(new NotificationAction().readFromBundle(bundle, idx + "_" + j));
		}
		// Returning this lets a caller write new Notification().readFromBundle(bundle, idx) in one
		// expression.
		return this;
	}
}
