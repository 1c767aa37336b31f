/*
 * Checks UnityNotificationManager against Robolectric's shadow AlarmManager and
 * NotificationManager. It covers immediate posts, one-shot and repeating RTC alarms, replacement
 * by id, cancellation and the alarm receiver. Each test gets a fresh activity installed as
 * UnityPlayer.currentActivity. Alarms are found by the id extra on their PendingIntent's saved
 * intent. Firing an alarm means sending that PendingIntent and draining the main looper, so the
 * receiver posts the notification.
 */
package com.evlalio.unity.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Map;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest {

	/**
	 * Fixed absolute trigger time. Tests compare it exactly, and the AT + 1000 offset shows that a
	 * rescheduled alarm moved.
	 */
	private static final long AT = 1900000000000L;

	private Activity activity;
	private ShadowAlarmManager alarmManager;
	private ShadowNotificationManager notificationManager;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		alarmManager = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		notificationManager = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The plug-in keeps its alarms in a static map that outlives the test. */
	@After
	public void tearDown() {
		UnityNotificationManager.cancelAll();
	}

	private static UnityNotification notification(String title) {
		return new UnityNotification(title, "text");
	}

	private String title(int id) {
		Notification n = notificationManager.getNotification(id);
		// null means nothing with that id is currently posted, which the cancel tests assert.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private ScheduledAlarm alarm(int id) {
		for(ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
			// The id extra is the only thing that tells alarms apart. The first match is returned,
			// so the tests depend on each id having at most one alarm.
			if(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id)
				return alarm;
		}
		return null;
	}

	/** The system firing the alarm: its PendingIntent is sent and the broadcast delivered. */
	private void fire(int id) throws Exception {
		// The alarm must exist: alarm(id) returns null for an unscheduled id, and this line would
		// then throw NullPointerException.
		alarm(id).operation.send();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsNowAndTheSameIdReplaces() {
		UnityNotificationManager.showNotification(3, notification("A"));
		// Reposting id 3 must replace the notification, leaving one whose title is B.
		UnityNotificationManager.showNotification(3, notification("B"));

		assertEquals(1, notificationManager.size());
		assertEquals("B", title(3));
	}

	@Test
	public void schedulesRtcOnceOrRepeatingAndTheSameIdReplacesOnlyItsOwn() throws Exception {
		// An interval of -1 and an interval of 0 both give a one-shot alarm; id 5 reads back with
		// an interval of 0.
		UnityNotificationManager.showNotification(5, notification("A"), AT, -1);
		UnityNotificationManager.showNotification(6, notification("C"), AT, 0);
		assertEquals(AlarmManager.RTC, alarm(5).getType());
		assertEquals(AT, alarm(5).getTriggerAtMs());
		assertEquals(0, alarm(5).getIntervalMs());
		// Rescheduling id 5 replaces only its own alarm. There are still two alarms: id 5 now
		// fires at AT + 1000 and repeats every 60000 ms, and id 6 is untouched.
		UnityNotificationManager.showNotification(5, notification("B"), AT + 1000, 60000);

		assertEquals(2, alarmManager.getScheduledAlarms().size());
		assertEquals(AT + 1000, alarm(5).getTriggerAtMs());
		assertEquals(60000, alarm(5).getIntervalMs());
		// Each fired alarm posts the content from its latest scheduling: B for id 5 rather than A,
		// and C for id 6.
		fire(5);
		fire(6);
		assertEquals("B", title(5));
		assertEquals("C", title(6));
	}

	@Test
	public void firedAlarmPostsItsNotificationThroughTheManifestReceiver() throws Exception {
		UnityNotificationManager.showNotification(7, notification("A"), AT, 0);
		// The title appears only if the sent broadcast reached the receiver registered for the
		// PendingIntent.
		fire(7);

		assertEquals("A", title(7));
	}

	@Test
	public void receiverIgnoresAnIntentWithoutIdOrNotification() {
		UnityNotificationAlarmReceiver receiver = new UnityNotificationAlarmReceiver();
		// Each intent lacks one of the two extras, id or notification, so neither call may post
		// anything.
		receiver.onReceive(activity, new Intent().putExtra("notification", notification("A").getNotification()));
		receiver.onReceive(activity, new Intent().putExtra("id", 1));

		assertEquals(0, notificationManager.size());
	}

	@Test
	public void cancelStopsTheAlarmAndRemovesTheShownNotification() {
		UnityNotificationManager.showNotification(8, notification("A"), AT, 0);
		// Id 8 is both scheduled and shown, so cancel must clear the alarm and the posted
		// notification.
		UnityNotificationManager.showNotification(8, notification("A"));
		UnityNotificationManager.cancel(8);

		assertNull(alarm(8));
		assertNull(title(8));
	}

	@Test
	public void cancelAllStopsEveryAlarmAndRemovesEveryNotification() {
		UnityNotificationManager.showNotification(1, notification("A"), AT, 0);
		UnityNotificationManager.showNotification(2, notification("B"), AT, 60000);
		// Id 3 is shown but never scheduled; cancelAll must still remove it, along with both
		// alarms.
		UnityNotificationManager.showNotification(3, notification("C"));
		UnityNotificationManager.cancelAll();

		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
		assertEquals(0, notificationManager.size());
	}

	@Test
	public void aCancelledIdScheduledAgainPostsTheNewNotification() throws Exception {
		UnityNotificationManager.showNotification(9, notification("A"), AT, 0);
		UnityNotificationManager.cancel(9);
		// Scheduling again after cancel must still work, and the alarm must carry the new content:
		// B, not the cancelled A.
		UnityNotificationManager.showNotification(9, notification("B"), AT, 0);
		fire(9);
		assertEquals("B", title(9));

		UnityNotificationManager.showNotification(9, notification("C"), AT, 0);
		UnityNotificationManager.cancelAll();
		// The same check after cancelAll: D is posted, not C.
		UnityNotificationManager.showNotification(9, notification("D"), AT, 0);
		fire(9);
		assertEquals("D", title(9));
	}

	@Test
	public void afterARestartTheSameIdIsRescheduledOrCancelled() throws Exception {
		// Reflection reaches the private static alarms map so it can be emptied. This mimics a
		// restart that loses in-memory state while the system still holds the alarm.
		Field field = UnityNotificationManager.class.getDeclaredField("alarms");
		field.setAccessible(true);
		Map<?, ?> alarms = (Map<?, ?>)field.get(null);
		UnityNotificationManager.showNotification(4, notification("A"), AT, 60000);
		alarms.clear();
		// With the map empty, rescheduling id 4 must still replace the system's repeating alarm,
		// as the fired title B shows.
		UnityNotificationManager.showNotification(4, notification("B"), AT, 0);
		fire(4);
		assertEquals("B", title(4));

		alarms.clear();
		// cancel without a map entry must still remove the alarm the system holds.
		UnityNotificationManager.cancel(4);
		assertNull(alarm(4));
	}
}
