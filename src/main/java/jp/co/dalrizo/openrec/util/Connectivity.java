/*
 * Static checks on the currently active network from ConnectivityManager. Each check returns false
 * when there is no active network or it is not connected.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * ネットワーク接続状態の確認
 */
public final class Connectivity {

    /**
     * Private so the class is never instantiated.
     */
    private Connectivity() {
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * ネットワークに接続しているか
     */
    public static boolean networkCheck(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fiで接続しているか
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 高速な回線 (Wi-Fi、有線、LTE等) で接続しているか。2G・3Gは遅い回線とする
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Wi-Fi, Ethernet and every other non-mobile type count as fast.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only mobile networks are graded by subtype. LTE, NR, HSPA+ and eHRPD are fast; every
        // other subtype, unknown included, is slow.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            default:
                return false;
        }
    }
}
