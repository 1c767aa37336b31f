/*
 * Checks how UnityNotification builds an android Notification: title, text, small icon lookup with
 * fallback to the app_icon drawable, the tap intent that reopens the game, the scaled large icon,
 * and the optional settings. setUp installs a Robolectric activity as UnityPlayer.currentActivity
 * and resolves app_icon's id. Each test calls getNotification after all its setters and reads the
 * final result.
 */
package com.evlalio.unity.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {

	private Activity activity;
	private int appIcon;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// getIdentifier returns 0 if no app_icon drawable exists; the fallback assertions compare
		// against this value.
		appIcon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
	}

	@Test
	public void composesTitleTextIconAndReopensTheGame() {
		Notification n = new UnityNotification("Title", "Text").getNotification();

		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(appIcon, n.getSmallIcon().getResId());
		// The tap intent must target the activity class held in currentActivity. Masking the flags
		// checks that FLAG_ACTIVITY_CLEAR_TOP is set and ignores any other flags.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void smallIconIsTheGivenNameElseTheFallback() {
		// A full package:type/name string resolves through the resources; an unknown name falls
		// back to app_icon.
		assertEquals(android.R.drawable.star_on, new UnityNotification("android:drawable/star_on", "T", "t").getNotification().getSmallIcon().getResId());
		assertEquals(appIcon, new UnityNotification("no_such_icon", "T", "t").getNotification().getSmallIcon().getResId());
	}

	@Test
	public void largeIconIsThePixelsScaledToThePlatformSize() {
		UnityNotification unityNotification = new UnityNotification("T", "t");
		// Two pixels laid out 2 wide by 1 high, so the result must be scaled up and made square.
		unityNotification.setLargeIcon(new int[] {0xffff0000, 0xff0000ff}, 2, 1);
		Bitmap icon = unityNotification.getNotification().getLargeIcon().getBitmap();

		// The platform may shrink it again, but keeps it square as the plug-in scaled it.
		assertTrue(icon.getWidth() > 2);
		assertEquals(icon.getWidth(), icon.getHeight());
		assertEquals(Bitmap.Config.ARGB_8888, icon.getConfig());
		// The first input pixel ends up top-left and the second bottom-right, so scaling keeps the
		// pixel order.
		assertEquals(0xffff0000, icon.getPixel(0, 0));
		assertEquals(0xff0000ff, icon.getPixel(icon.getWidth() - 1, icon.getHeight() - 1));
	}

	@Test
	public void optionsLandInTheNotification() {
		UnityNotification unityNotification = new UnityNotification("T", "t");
		unityNotification.setContentInfo("info");
		unityNotification.setNumber(7);
		unityNotification.setWhen(1234L);
		unityNotification.setVibrate(new long[] {0, 100});
		unityNotification.setLights(0xff00ff00, 100, 200);
		unityNotification.setSticky(true);
		unityNotification.enableSound(true);
		Notification n = unityNotification.getNotification();

		assertEquals("info", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
		assertEquals(7, n.number);
		assertEquals(1234L, n.when);
		assertEquals(100L, n.vibrate[1]);
		assertEquals(0xff00ff00, n.ledARGB);
		assertEquals(200, n.ledOffMS);
		// Masking both flags shows that sticky sets the ongoing flag and leaves auto-cancel clear.
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
		// defaults must be exactly DEFAULT_SOUND, so the explicit vibrate and light settings add
		// no default bits.
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
	}

	@Test
	public void stickyAndSoundTurnBackOff() {
		UnityNotification unityNotification = new UnityNotification("T", "t");
		unityNotification.setSticky(true);
		unityNotification.enableSound(true);
		unityNotification.setSticky(false);
		unityNotification.enableSound(false);
		Notification n = unityNotification.getNotification();

		// The later false calls win: auto-cancel returns in place of ongoing, and defaults drop
		// back to 0.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
		assertEquals(0, n.defaults);
	}
}
