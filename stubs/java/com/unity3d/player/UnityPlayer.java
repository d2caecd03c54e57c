/*
 * Stand-in for the Unity engine's player class: not Unity. It holds the activity that Unity runs
 * in, and prints and keeps each message that the plug-in sends to a GameObject.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	/** Every message sent, as "gameObject.method(message)", oldest first. */
	public static final List<String> messages = new ArrayList<String>();

	public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
		String call = gameObject + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage " + call);
		messages.add(call);
	}
}
