/*
 * Schedules, cancels and shows local notifications for a Unity app. CreateLocalNotification sets a
 * wake-up alarm that broadcasts back to this receiver after the given number of seconds, and
 * onReceive then posts the notification. The id serves as the PendingIntent request code and as
 * the notification id, so cancelling rebuilds an intent with the same class and id. onReceive
 * shows only ids from 1 to 20, the same range that CancelAllLocalNotifications walks.
 */
package com.BriveNor.Plugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

public class LocalNotification extends BroadcastReceiver {

	public static void CreateLocalNotification(String title, String body, float time, int id) {
		AlarmManager alarmManager=(AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

		Intent intent=new Intent(UnityPlayer.currentActivity,LocalNotification.class);
		intent.putExtra("title", title);
		intent.putExtra("body", body);

		intent.putExtra("identifier", id);
		Calendar calendar=Calendar.getInstance();
		// The cast drops the fraction, so a delay of 2.7 becomes 2 seconds, and a negative value
		// schedules in the past.
		calendar.add(Calendar.SECOND,(int)time);
		// AlarmManager.set replaces an earlier alarm whose PendingIntent matches, so scheduling
		// the same id twice keeps only the latest time.
		alarmManager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, 0));
	}

	public static void CancelAllLocalNotifications() {
		// The loop stops only the pending alarms for ids 1 through 20. Alarms with ids outside
		// that range are left alone.
		for(int i = 1; i <= 20; i++){
			CancelNotification(i);
		}

		NotificationManager notificationManager;
		notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notifications that are already on screen, which cancelling the alarms does not
		// touch.
		notificationManager.cancelAll();
	}

	public static void CancelNotification(int id){
		AlarmManager alarmManager=(AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(UnityPlayer.currentActivity,LocalNotification.class);

		// Intent matching ignores extras, so this bare intent with the same class and request code
		// finds the alarm that CreateLocalNotification set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, 0);
		alarmManager.cancel(pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("identifier", 0);
		// 0 is the default when the extra is missing, so a broadcast without an identifier is
		// dropped.
		if(id <= 0 || id > 20)
			return;

		String title = intent.getStringExtra("title");
		String body = intent.getStringExtra("body");

		NotificationManager notificationManager;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Tapping opens the Unity activity. SINGLE_TOP reuses the activity if it is already on top
		// instead of stacking a new copy.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification.Builder builder = new Notification.Builder(context);
		builder
		.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.app_icon)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(title)
		.setContentText(body);

		Notification notification = builder.build();
		// This assignment overwrites any flags the builder set. AUTO_CANCEL removes the
		// notification when it is tapped, and INSISTENT repeats its sound until the user responds.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
		// Posting again with the same id replaces the notification already shown under that id.
		notificationManager.notify(id, notification);
	}
}
