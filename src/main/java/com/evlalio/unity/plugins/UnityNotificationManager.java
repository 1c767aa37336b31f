/*
 * Static entry points that post a UnityNotification at once or schedule it with AlarmManager as a
 * broadcast to UnityNotificationAlarmReceiver. Scheduled PendingIntents are kept in the static
 * alarms map by id so they can be cancelled later. Every PendingIntent uses request code 0, so the
 * type "notification/id_"+id is what keeps one id's broadcast apart from another's; extras take no
 * part in that matching.
 */
package com.evlalio.unity.plugins;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityNotificationManager {

	/**
	 * Exists only for the life of the process, which is why cancel also asks the system.
	 */
	private static Map<Integer, PendingIntent> alarms = new HashMap<Integer,PendingIntent>();
	
	
	/**
	 * Posting with an id already shown replaces that notification.
	 */
	public static void showNotification(int id, UnityNotification notification) {
		Notification n = notification.getNotification();
		NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, n);
	}
	
	
	/**
	 * intervalMillis of 0 or less schedules one alarm; a positive value repeats it. Times are
	 * wall-clock (RTC), which does not wake a sleeping device.
	 */
	public static void showNotification(int id, UnityNotification unityNotification, long triggerAtMillis, long intervalMillis) {
		
		Context context = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// alarmがある場合は破棄する
		if(alarms.containsKey(id)) {
			PendingIntent pendingIntent = alarms.get(id);
			am.cancel(pendingIntent);
			// Cancelling the PendingIntent too makes the getBroadcast below create a new one.
			pendingIntent.cancel();
			alarms.remove(id);
		}
		
		// alarmの作成
		Intent intent = new Intent(context, UnityNotificationAlarmReceiver.class);
		intent.setType("notification/id_" + id); // PendingIntentをidごとに区別するためにtypeをつける
		intent.putExtra("id", id);
		intent.putExtra("notification", unityNotification.getNotification());
		// The system may still hold it from before a process restart: update its extra.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		alarms.put(id, pendingIntent);
		
		// For example, interval 0 leads to set, while 60000 repeats every minute from
		// triggerAtMillis.
		if(intervalMillis <= 0) {
			am.set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
		} else {
			am.setRepeating(AlarmManager.RTC, triggerAtMillis, intervalMillis, pendingIntent);
		}
	}
	
	
	public static void cancel(int id) {
		
		Context context = UnityPlayer.currentActivity;
		// After a process restart only the system knows the alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, UnityNotificationAlarmReceiver.class).setType("notification/id_" + id), PendingIntent.FLAG_NO_CREATE);
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists; a match overwrites
		// the map entry for this id.
		if(pendingIntent != null)
			alarms.put(id, pendingIntent);
		
		if(alarms.containsKey(id)) {
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(alarms.get(id));
			alarms.get(id).cancel();
			alarms.remove(id);
		}
		
		// Also removes a notification with this id that is already showing.
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
	

	/**
	 * Cancels only the alarms recorded in the map in this process; unlike cancel, it does no
	 * lookup by type. Then it removes all of the app's shown notifications.
	 */
	public static void cancelAll() {
		
		Context context = UnityPlayer.currentActivity;
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		for(Map.Entry<Integer, PendingIntent> entry : alarms.entrySet()) {
			am.cancel(entry.getValue());
			entry.getValue().cancel();
		}
		alarms.clear();
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
