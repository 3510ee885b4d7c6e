/*
 * Builds its whole screen in code from the intent extras: two text views and one button. An action
 * name takes priority over a link. The button's handler builds an intent from the action's name,
 * categories and data, or a view intent for the link, and hands it to open. open turns a missing
 * handler into a toast instead of a crash.
 */
package com.ralnevan.android.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a clicked notification: its title, its details and a button that
 * starts its action, or else opens its link. The button is hidden when the
 * notification has neither.
 */
public class NotificationDetailsActivity extends NotificationActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// These locals are final because the click listeners below capture them.
		final String url = intent.getStringExtra("NOTIFICATION_URL");
		final String actionName = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
		final String actionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
		final String actionData = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
		String actionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(intent.getStringExtra("NOTIFICATION_TITLE"));
		layout.addView(title);
		TextView details = new TextView(this);
		details.setText(intent.getStringExtra("NOTIFICATION_DETAILS"));
		layout.addView(details);
		Button button = new Button(this);
		layout.addView(button);
		
		// isEmpty also treats whitespace-only text as missing, so an action name made of spaces
		// falls through to the link check.
		if (!isEmpty(actionName)) {
			button.setText(isEmpty(actionLabel) ? "Open" : actionLabel);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent actionIntent = new Intent(actionName);
					// The categories are a comma separated list in the format that
					// Notifier.addCategories parses.
					Notifier.addCategories(actionIntent, actionCategories);
					if (!isEmpty(actionData)) {
						actionIntent.setData(Uri.parse(actionData));
					}
					open(actionIntent);
				}
			});
		} else if (!isEmpty(url)) {
			button.setText("Open link");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			});
		} else {
			// GONE rather than merely invisible, so the layout keeps no room for the unused
			// button.
			button.setVisibility(View.GONE);
		}
		
		setContentView(layout);
	}
	
	private void open(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No app found to handle this request", Toast.LENGTH_LONG).show();
		}
	}
	
	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
