/*
 * Tells whether the active network is connected. It gets the system service through the
 * application context held by the common Util.
 */
package jp.jalbevia.common.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * ネットワークに接続しているかどうか
	 * @return 接続している場合はtrue
	 */
	public static boolean isConnectNetwork() {
		ConnectivityManager manager = (ConnectivityManager) Util.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
