/*
 * Handles a failed Google API client connection. It starts the resolution the result carries when
 * there is one; otherwise it shows the Play services error dialog, or a plain OK dialog when none
 * is available.
 */
package jp.jalbevia.common.android.plugin.gamecenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * ゲームサービスのサインイン補助
 */
public class BaseGameUtils {

    /**
     * OKボタンだけのダイアログを作る (表示は呼び出し元が行う)
     */
    public static Dialog makeSimpleDialog(Activity activity, String text) {
        // A null listener means OK just dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setMessage(text)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }

    /**
     * 接続失敗の解決を試みる
     *
     * @return 解決画面を開始できた場合はtrue
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
                                                   ConnectionResult result, int requestCode,
                                                   String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                // The outcome arrives in the activity's onActivityResult with requestCode; true
                // tells the caller a resolution screen is pending.
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // 解決画面を開けなかったので、もう一度接続する
                client.connect();
                return false;
            }
        }
        // 解決手段がなければエラーダイアログを表示する
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, requestCode);
        // getErrorDialog returns null for codes it cannot handle; the fallback message is shown
        // instead.
        if (dialog == null) {
            dialog = makeSimpleDialog(activity, fallbackErrorMessage);
        }
        dialog.show();
        // False even though a dialog was shown: nothing was resolved.
        return false;
    }
}
