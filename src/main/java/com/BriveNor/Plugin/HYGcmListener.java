package com.BriveNor.Plugin;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class HYGcmListener extends GcmListenerService {
	private static final String TAG = "HYGcmListener";
	
    /**
     * Called when a GCM message is received from the server side.
     *
     * @param from SenderID of the message sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // getString returns null when the bundle has no "message" key, so the log then shows
        // "null".
        String message = data.getString("message");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
    }
}
