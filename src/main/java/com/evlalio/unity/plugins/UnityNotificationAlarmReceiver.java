/*
 * Receives the alarm broadcasts scheduled by UnityNotificationManager and posts the Notification
 * carried in the intent under the int id it carries.
 */
package com.evlalio.unity.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnityNotificationAlarmReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.evlalio.unity.plugins.NOTIFICATION_ALARM";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Intents that lack either extra are ignored.
		if(!intent.hasExtra("id") || !intent.hasExtra("notification"))
			return;
		
		// The -1 default is never used, because the extra's presence was checked above.
		int id = intent.getIntExtra("id", -1);
		Notification notification = intent.getParcelableExtra("notification");

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}

}
