/*
 * Broadcasts the given text in the "notification" extra of an Intent with action NOTIFICA_MAIN.
 */
package com.evvarex.sdk.utils;

import android.content.Context;
import android.content.Intent;

public class NotificationTest {
    public static void sendNotification(final Context context, String text) {
        Intent notify = new Intent();
        notify.setAction("NOTIFICA_MAIN");
        notify.putExtra("notification", text);
        // Only receivers registered for that action get the text, and nothing is returned.
        context.sendBroadcast(notify);
    }
}
