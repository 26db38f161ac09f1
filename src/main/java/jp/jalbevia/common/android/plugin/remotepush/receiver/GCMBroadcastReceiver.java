/*
 * Hands every received broadcast on to GCMIntentService in this app while holding a wake lock. The
 * device stays awake until that service finishes with the intent.
 */
package jp.jalbevia.common.android.plugin.remotepush.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.jalbevia.common.android.plugin.remotepush.service.GCMIntentService;

/**
 * GCMからのメッセージを受け取り、端末を起こしたままGCMIntentServiceに渡すレシーバー
 * ウェイクロックはGCMIntentServiceがcompleteWakefulIntentで解放する
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Built from this app's own package name, so the received intent, with its extras, goes
		// only to this app's service.
		ComponentName component = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(component));
		// Sets success as the result of the broadcast once the service has been started.
		setResultCode(Activity.RESULT_OK);
	}
}
