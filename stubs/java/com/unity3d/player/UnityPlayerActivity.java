/*
 * Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), part of the Unity
 * engine. Like Unity's, it makes itself UnityPlayer.currentActivity in onCreate, before the
 * subclass's own onCreate code runs; it draws no game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UnityPlayer.currentActivity = this;
		super.onCreate(savedInstanceState);
	}
}
