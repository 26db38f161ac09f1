/*
 * Shared accessors for the current Unity activity and its contexts, plus an empty-string check and
 * a guarded UnityPlayer.UnitySendMessage call.
 */
package jp.jalbevia.common.android.util;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import jp.jalbevia.common.android.activity.GameActivity;

public class Util {

	public static GameActivity getActivity() {
		// Throws ClassCastException when the current activity is not a GameActivity.
		return (GameActivity)UnityPlayer.currentActivity;
	}

	public static Context getContext() {
		return getActivity();
	}

	public static Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	public static boolean isEmpty(String string) {
		return (string == null || string.length() == 0 || string.equals(""));
	}

	public static void sendMessage(String listenerGameObjectName, String unityHandlerName, String message) {
		// A null listener name drops the message without sending anything.
		if(listenerGameObjectName != null) {
			UnityPlayer.UnitySendMessage(listenerGameObjectName, unityHandlerName, message);
		}
	}
}
