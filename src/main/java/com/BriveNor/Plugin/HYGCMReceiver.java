package com.BriveNor.Plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Passes every broadcast to HYGcmListenerService under a wake lock, which that service releases
 * through completeWakefulIntent.
 */
public class HYGCMReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that HYGcmListenerService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				HYGcmListenerService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
