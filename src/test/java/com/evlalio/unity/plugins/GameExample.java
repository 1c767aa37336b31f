/*
 * Runs the plug-in as a game would, driven by system properties. It installs a Robolectric
 * activity as UnityPlayer.currentActivity before any plug-in call, then builds a UnityNotification
 * from the title, text and optional icon. It posts that notification at once, or schedules it
 * delay milliseconds from now with the given interval. It prints every alarm the shadow
 * AlarmManager holds and fires those already due so the receiver posts them. Last, it prints each
 * active notification's id, title, text and small-icon resource name.
 */
package com.evlalio.unity.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * ゲームの役をする例。README のコマンドで -Did -Dtitle -Dtext [-Dicon] [-Ddelay -Dinterval] を受け取る。
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void run() throws Exception {
		// As the Unity engine does: the game's activity runs and UnityPlayer holds it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		// As a game script does.
		int id = Integer.getInteger("id", 1);
		// title and text have no default, so a missing property passes null on to the constructor.
		String title = System.getProperty("title"), text = System.getProperty("text"), icon = System.getProperty("icon");
		// Without -Dicon the two-argument constructor is used, which UnityNotificationTest shows
		// falls back to the app_icon drawable.
		UnityNotification notification = icon == null ? new UnityNotification(title, text) : new UnityNotification(icon, title, text);
		// Only the presence of -Ddelay selects scheduling; -Dinterval given alone is ignored and
		// the notification posts at once.
		if(System.getProperty("delay") == null) {
			UnityNotificationManager.showNotification(id, notification);
		} else {
			// The trigger is absolute wall-clock milliseconds, so -Ddelay=0 makes it due at once.
			// The interval defaults to 0, a one-shot alarm.
			UnityNotificationManager.showNotification(id, notification,
				System.currentTimeMillis() + Long.getLong("delay"), Long.getLong("interval", 0L));
		}

		// What the system now holds; an alarm already due fires.
		for(ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The id is read back from the intent saved in the alarm's PendingIntent; -1 means
			// that intent has no id extra.
			System.out.println("alarm id=" + shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1)
				+ " type=" + (alarm.type == AlarmManager.RTC ? "RTC" : alarm.type) + " at=" + alarm.triggerAtTime + " interval=" + alarm.interval);
			// A delay of 0 or less is due here, so it fires. A positive delay leaves the alarm
			// scheduled, and its notification is not posted in this run.
			if(alarm.triggerAtTime <= System.currentTimeMillis()) {
				alarm.operation.send();
				// send() only queues the broadcast; idling the main looper delivers it to the
				// receiver before the notifications are listed below.
				ShadowLooper.idleMainLooper();
			}
		}
		NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for(android.service.notification.StatusBarNotification posted : notificationManager.getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println("notification id=" + posted.getId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ " icon=" + activity.getResources().getResourceName(n.getSmallIcon().getResId()));
		}
	}
}
