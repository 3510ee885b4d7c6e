/*
 * Drives NotificationDetailsActivity under Robolectric. One test follows a notification click
 * through the activity's lifecycle until the statistics it leaves reach the PushServer through
 * MainService. The other builds the screen from an intent, then reads and presses its title,
 * details and button children through details, text and press.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationActivityTest extends SdkTestCase {

	/** The view and the activity's open, background, foreground and close reach the push server. */
	@Test
	public void activityEventsReachServer() throws Exception {
		new MainReceiver().onReceive(app, new Intent("com.ralnevan.android.sdk.NOTIFICATION_CLICKED")
				.putExtra("NOTIFICATION_ID", "n25").putExtra("NOTIFICATION_CP_ID", "CP1"));
		// Built from the intent the receiver started; setup runs create, start and resume.
		ActivityController<NotificationDetailsActivity> c = Robolectric
				.buildActivity(NotificationDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// This round trip is what the pattern below expects as background, then foreground.
		c.pause().stop().restart().start().resume();
		c.get().finish();
		c.pause().stop().destroy();
		Intent stats = shadowOf(app).getNextStartedService();
		// Only one service start may follow the whole lifecycle, so every event must travel in
		// this one intent.
		assertNull(shadowOf(app).getNextStartedService());
		createService();
		service.onStartCommand(stats, 0, 1);
		String s = server.await("notificationstatistics", 20000).content;
		// The (?s) flag lets dots span line breaks; the pattern requires n25, then view, open with
		// the activity class, background, foreground and close, in that order.
		assertTrue(s, s.matches("(?s).*<id>n25</id>.*<name>view</name>.*<name>open</name><class>"
				+ NotificationDetailsActivity.class.getName()
				+ "</class>.*<name>background</name>.*<name>foreground</name>.*<name>close</name>.*"));
	}

	/**
	 * Every name gets the NOTIFICATION_ prefix, so ("URL", link) sets NOTIFICATION_URL; an odd
	 * count of arguments reads past the end of kv.
	 */
	LinearLayout details(String... kv) {
		Intent i = new Intent().putExtra("NOTIFICATION_TITLE", "T").putExtra("NOTIFICATION_DETAILS", "D");
		for (int k = 0; k < kv.length; k += 2) {
			i.putExtra("NOTIFICATION_" + kv[k], kv[k + 1]);
		}
		Activity a = Robolectric.buildActivity(NotificationDetailsActivity.class, i).setup().get();
		return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String text(LinearLayout l, int i) {
		return ((TextView) l.getChildAt(i)).getText().toString();
	}

	Intent press(LinearLayout l) {
		assertEquals(View.VISIBLE, l.getChildAt(2).getVisibility());
		l.getChildAt(2).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The details show title and details, and a button for the action or else the link, hidden with neither. */
	@Test
	public void detailsShowTitleDetailsAndButton() {
		// Given both an action and a URL, the button takes the action's label and intent rather
		// than the link's.
		LinearLayout l = details("ACTION_NAME", Intent.ACTION_DIAL, "ACTION_LABEL", "Call", "ACTION_DATA", "tel:1",
				"URL", "http://x.example/");
		assertEquals("T D Call", text(l, 0) + " " + text(l, 1) + " " + text(l, 2));
		Intent a = press(l);
		assertEquals(Intent.ACTION_DIAL + " tel:1", a.getAction() + " " + a.getData());
		l = details("URL", "http://x.example/");
		assertEquals("Open link", text(l, 2));
		a = press(l);
		assertEquals(Intent.ACTION_VIEW + " http://x.example/", a.getAction() + " " + a.getData());
		assertEquals(View.GONE, details().getChildAt(2).getVisibility());
	}
}
