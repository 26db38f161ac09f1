/*
 * Stand-in for the web-view plug-in's activity (com.onevcat.uniwebview.AndroidPlugin), a commercial
 * Unity plug-in that is not served. It only sits between Unity's player activity and the game's
 * GameActivity, as the real one does, with the members GameActivity overrides. It keeps the last
 * activity result and new intent that reached it, so the host can see what was left to it.
 */
package com.onevcat.uniwebview;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class AndroidPlugin extends UnityPlayerActivity {

	public int lastRequestCode = -1;
	public Intent lastNewIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		lastRequestCode = requestCode;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		lastNewIntent = intent;
		super.onNewIntent(intent);
	}
}
