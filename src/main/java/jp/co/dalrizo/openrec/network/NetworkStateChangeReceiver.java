/*
 * Listens for connectivity broadcasts and, when the intent carries extras and a fast connection is
 * reported, calls the S3 network service's retry with true.
 */
package jp.co.dalrizo.openrec.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.LogUtils;

public class NetworkStateChangeReceiver extends BroadcastReceiver
{
    private static final String MY_TAG = "NetworkStateChangeReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        LogUtils.LOGD(MY_TAG, "Network connectivity change");
        // Broadcasts without extras are ignored entirely, so a retry needs both extras on the
        // intent and a fast connection.
        if (intent.getExtras() != null)
        {
            if (Connectivity.isConnectedFast(context))
            {
                LogUtils.LOGD(MY_TAG, "Retry start");
                AmazonS3NetworkService.retry(context, true);
            }
        }
    }
}
