/*
 * Base activity that reports the life of a notification's target screen. The first resume reports
 * "open" and later resumes report "foreground"; a pause reports "background", or "close" when the
 * activity is finishing. Each report carries the notification id, the CP id from the intent or the
 * stored registration, the subclass name and the current time. decodeUriData reverses the data
 * encoding that MainReceiver applies to in-app action data.
 */
package com.ralnevan.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Notification activity base class
 */
public class NotificationActivity extends Activity 
{
	/**
	 * Stays true until the first onResume, which separates "open" from "foreground"; a pause
	 * before that reports "background" only if the activity is finishing, and then as "close".
	 */
	private boolean firstResume = true;
	private String notificationId;
	// The CP ID for the notification
	private String cpId;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		context = this;
		notificationId = intent
				.getStringExtra("NOTIFICATION_ID");
		// Get the provided CP ID
		cpId = intent.getStringExtra("NOTIFICATION_CP_ID");
		// If the provided CP ID is null or empty,
		// load it from SDK settings
		if (cpId == null || "".equals(cpId.trim())) {
			// A blank or missing CP id in the intent falls back to the stored registered CP id.
			cpId = new PersistentLocationManager(context, false).getRegisteredCpId();
		}
	}

	@Override
	protected void onPause() 
	{
		// A finishing pause reports "close" instead of "background".
		if (isFinishing()) 
		{
			// getClass() gives the concrete subclass, so each screen reports its own class name.
			PersistentLocationManager.reportNotificationActivityEvent(context,
					notificationId, cpId, "close", getClass()
							.getName(), System.currentTimeMillis());
		} 
		else if (!firstResume) 
		{
			PersistentLocationManager.reportNotificationActivityEvent(context,
					notificationId, cpId, "background",
					getClass().getName(), System.currentTimeMillis());
		}
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (firstResume) 
		{
			PersistentLocationManager.reportNotificationActivityEvent(context,
					notificationId, cpId, "open", getClass().getName(),
					System.currentTimeMillis());
			firstResume = false;
		} 
		else 
		{
			PersistentLocationManager.reportNotificationActivityEvent(context, notificationId, 
					cpId, "foreground", getClass().getName(),
					System.currentTimeMillis());
		}
	}

	public String decodeUriData(Uri data) 
	{
		String dataString = null;
		if (data != null) 
		{
			// Only the path is used, so the host and any query are ignored; a null Uri or a
			// path-less URI returns null.
			dataString = data.getPath();
			if (dataString != null) 
			{
				if (dataString.startsWith("/")) 
				{
					// Drops the single leading "/" that MainReceiver places before the encoded
					// data, then decodes what remains.
					dataString = dataString.substring(1);
				}
				dataString = Uri.decode(dataString);
			}
		}
		return dataString;
	}
}
