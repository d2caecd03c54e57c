package com.BriveNor.Plugin;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Turns received push messages into a notification.
 */
public class HYGcmListenerService extends IntentService {
	private static final String TAG = "HYGcmListener";

	public HYGcmListenerService() {
		super("HYGcmListenerService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * The intent goes to IntentService's worker queue, which stops the service once the queue is
	 * empty. The service is not sticky, so it is never restarted with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The "message" and "title" extras become the notification text. The wake lock is released
	 * whatever the extras contain.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Log.d(TAG, "Received: " + extras.toString());
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			String msg = extras.getString("message");
			String title = extras.getString("title");

			Log.d(TAG, "message: " + msg);
			Log.d(TAG, "title: " + title);

			// Send notification here;
			SendNotification(msg, title);
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		HYGCMReceiver.completeWakefulIntent(intent);
	}

	/**
	 * The icon is looked up by name in a fixed package. The vibration pattern waits 250 ms, then
	 * alternates 250 ms on and 250 ms off.
	 */
	private void SendNotification(String msg, String title) {
		// get the icon
		int icon = getResources().getIdentifier(
				"app_icon", "drawable",
				"com.brivenor.youturbo");

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(
				this, UnityPlayerActivity.class), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(icon)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg)
				.setSound(
						RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setVibrate(new long[] { 250, 250, 250, 250 }).setAutoCancel(
						true);

		mBuilder.setContentIntent(contentIntent);
		// The fixed id 17 means each new message replaces the previous notification instead of
		// stacking.
		notificationManager.notify(17, mBuilder.build());

	}
}
