/*
 * Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which comes with the Unity
 * engine and can't be had here. It keeps the current activity, as Unity's does, and in place of
 * handing messages to the game's C# scripts it prints each one and keeps it for whoever looks.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	/** The activity Unity's player runs in; set by UnityPlayerActivity.onCreate. */
	public static Activity currentActivity;

	/** Every message sent to the game, as "object.method(message)", oldest first (safe to read while messages come). */
	public static final List<String> messages = new CopyOnWriteArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		messages.add(line);
		System.out.println("[unity] " + line);
	}
}
