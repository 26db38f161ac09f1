/*
 * Connects a Unity game to push registration. The two setters store the listener object name and
 * the foreground flag in ListenerData. getRegisterID first checks Google Play services and sends
 * an empty ID to Unity when they are unavailable. Otherwise it runs GetRegisterIDAsyncTask on the
 * UI thread, using the project ID from the "remote_project_id" string resource, and passes the
 * result to Util.sendRegisterID. The application context is cached on first use.
 */
package jp.jalbevia.common.android.plugin.remotepush;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import jp.jalbevia.common.android.plugin.remotepush.asynctask.GetRegisterIDAsyncTask;
import jp.jalbevia.common.android.plugin.remotepush.data.ListenerData;
import jp.jalbevia.common.android.plugin.remotepush.toolbox.Util;

public class RemotePushNotificationPlugin {

	static final String TAG = RemotePushNotificationPlugin.class.getSimpleName();
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Android側からのメッセージ受信ハンドラー名を設定します
	 * @param listenerGameObjectName
	 */
	public static void setListenerGameObject(String listenerGameObjectName) {
		ListenerData.setListenerGameObjectName(listenerGameObjectName);
	}

	/**
	 * アプリがフォアグラウンドかどうかを設定します（"1"のときフォアグラウンド）
	 * @param isForegroundFlag
	 */
	public static void setIsForeground(String isForegroundFlag) {
		// Only the exact string "1" marks the app as foreground, and any other value clears it; a
		// null flag throws NullPointerException.
		ListenerData.setIsForeground(isForegroundFlag.equals("1"));
	}

	/**
	 * Android側でレジストレーションIDを取得しUnity側にメッセージを送信します
	 */
	public static void getRegisterID() {
		if(!isSupportedGooglePlayService()) {
			// Unity still gets a reply, carrying an empty ID, so its handler runs whether or not
			// registration is possible.
			Util.sendRegisterID("");
		} else {
			String registerID = getRegistrationId();
			if(registerID == null) {
				// When no stored ID comes back, a fresh registration runs asynchronously and its
				// result reaches Unity later, through the listener.
				register();
			} else {
				Util.d(TAG, "getRegisterID", "registerID:" + registerID);
				Util.sendRegisterID(registerID);
			}
		}
	}

	private static void register() {
		// AsyncTask has to be created and executed on the main thread, but plugin calls arrive
		// from Unity's thread, so the task is posted there.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				new GetRegisterIDAsyncTask(
						getApplicationContext(),
						getProjectID(),
						new GetRegisterIDAsyncTask.IGetRegisterIDListener() {			
							public void OnPostGetRegisterID(String registerID) {
								Util.d(TAG, "OnPostGetRegisterID", "registerID:" + registerID);
								Util.sendRegisterID(registerID);
							}
						}).execute();
			}
		});
	}

	static String getProjectID() {
		// getIdentifier returns 0 when the resource is missing, and getString(0) then throws
		// Resources.NotFoundException.
		return UnityPlayer.currentActivity.getString(
				UnityPlayer.currentActivity.getResources().getIdentifier(
						"remote_project_id", "string", 
						UnityPlayer.currentActivity.getPackageName()));
	}

	private static String getRegistrationId() {
		return null;
	}

	private static boolean isSupportedGooglePlayService() {

		// GooglePlayServiceの対応状況を取得
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		boolean isSupported = true;

		// Non-recoverable errors return false without showing a dialog.
		if(status != ConnectionResult.SUCCESS) {
			isSupported = false;
			if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
				// GooglePlayServiceがインストールされていない場合は、インストールを促すダイアログが表示される
				// The dialog is made on the UI thread, as register() does with its task.
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						GooglePlayServicesUtil.getErrorDialog(
								status,
								UnityPlayer.currentActivity,
								PLAY_SERVICES_RESOLUTION_REQUEST)
								.show();
					}
				});
			}
		}

		return isSupported;
	}

	private static Context sContext;
	static Context getApplicationContext() {
		// The first call must happen while UnityPlayer.currentActivity is set; later calls reuse
		// the cached context.
		if(sContext == null) {
			sContext = UnityPlayer.currentActivity.getApplicationContext();
		}
		return sContext;
	}
}
