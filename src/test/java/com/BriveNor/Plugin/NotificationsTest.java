/*
 * Tests local notifications, which are scheduled as alarms and posted on receipt, and the push
 * path from broadcast to listener service, using the shadows of the notification and alarm
 * managers. Local tests call the static LocalNotification methods, take the saved intent of the
 * next alarm, and hand it to a new receiver by hand, because shadow alarms never fire. The push
 * test sends an ordered broadcast and idles the main looper. It then builds the started service
 * and waits for it to stop itself before reading notification 17.
 */
package com.BriveNor.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import support.HostSupport;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private UnityPlayerActivity activity;
	private NotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		HostSupport.resetSingletons();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private Intent fire() {
		// getNextScheduledAlarm also removes the alarm from the shadow's list, unlike
		// peekNextScheduledAlarm. This is why firing id 1 leaves only later alarms to count.
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		new LocalNotification().onReceive(activity, alarm);
		return alarm;
	}

	@Test
	public void aLocalNotificationIsScheduledThenPostedUnderItsId() {
		long now = System.currentTimeMillis();
		// The delay is given in seconds and may be fractional. 90.7 must put the trigger at least
		// 90000 ms and under 91000 ms after now.
		LocalNotification.CreateLocalNotification("Daily bonus", "Come back", 90.7f, 3);
		long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		assertTrue(at >= now + 90000 && at < now + 91000);

		fire();
		Notification posted = shadowOf(notifications).getNotification(3);
		assertEquals("Daily bonus", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
		// The flags must be exactly auto-cancel together with insistent, with no other bit set.
		assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT, posted.flags);
	}

	@Test
	public void idsOutsideOneToTwentyPostNothing() {
		// Id 21 still gets an alarm that fire() can take. Neither it nor an intent without extras
		// posts anything.
		LocalNotification.CreateLocalNotification("Late", "Body", 10f, 21);
		fire();
		new LocalNotification().onReceive(activity, new Intent());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void cancelRemovesTheAlarmAndCancelAllTheShownNotifications() {
		LocalNotification.CreateLocalNotification("One", "Body", 10f, 1);
		fire();
		LocalNotification.CreateLocalNotification("Two", "Body", 20f, 2);
		LocalNotification.CreateLocalNotification("Twenty", "Body", 30f, 20);

		// Cancelling id 2 removes only its alarm and leaves the one for id 20.
		LocalNotification.CancelNotification(2);
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Cancelling all removes the last alarm and also clears notification 1, which was already
		// shown.
		LocalNotification.CancelAllLocalNotifications();
		assertNull(alarms.getNextScheduledAlarm());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aPushGoesThroughTheReceiverAndServiceToANotification() throws Exception {
		// The push is addressed to this package by both category and package and carries "title"
		// and "message" extras.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
				.setPackage(activity.getPackageName()).putExtra("title", "News").putExtra("message", "A new level is out");
		activity.sendOrderedBroadcast(push, null);
		// Idling the main looper delivers the broadcast. Its receiver must start
		// HYGcmListenerService rather than post anything itself.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(HYGcmListenerService.class.getName(), started.getComponent().getClassName());

		// The started service is only recorded, so the test creates it from that intent and starts
		// it with flags 0 and start id 1.
		final HYGcmListenerService service = Robolectric.buildService(HYGcmListenerService.class, started).create()
				.startCommand(0, 1).get();
		// The wait ends when the service stops itself. By then the push must be posted under id 17
		// with its title and message.
		HostSupport.await("the notification", () -> shadowOf(service).isStoppedBySelf());
		Notification posted = shadowOf(notifications).getNotification(17);
		assertNotNull(posted);
		assertEquals("News", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new level is out", posted.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void theGcmListenerLogsTheSenderAndMessage() {
		Intent message = new Intent().putExtra("from", "1234").putExtra("message", "hello");
		// The plain listener is only checked for logging the "from" and "message" extras under its
		// own tag.
		Robolectric.buildService(HYGcmListener.class, message).create().startCommand(0, 1);
		String logged = ShadowLog.getLogsForTag("HYGcmListener").toString();
		assertTrue(logged, logged.contains("From: 1234") && logged.contains("Message: hello"));
	}
}
