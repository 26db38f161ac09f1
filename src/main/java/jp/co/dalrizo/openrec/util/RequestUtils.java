/*
 * Helpers that read video metadata, hand the user over to the OPENREC.tv viewer app or the Play
 * Store, and collect the SDK's account link states. cooperationOpenrecTv launches the viewer
 * through its custom scheme when it is installed. Otherwise it shows a dialog whose positive
 * button calls openMarket with a referrer built from the terminal ID and movie ID.
 * getAuthenticationState checks YouTube and Nico on a new thread, then refreshes LoginUserInfo
 * from the server and reports through AuthenticationStateListener.
 */
package jp.co.dalrizo.openrec.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.AuthenticationState;
import jp.co.dalrizo.openrec.entity.CommonCoreData;
import jp.co.dalrizo.openrec.ui.AlertDialogFragment;

public class RequestUtils {

    private static final String TAG = RequestUtils.class.getSimpleName();
    private static final String OPENRECTV_APP_ID = "jp.co.cyber_z.openrecviewapp";
    /**
     * Passing this as a request code launches activities with startActivity, so no result comes
     * back.
     */
    public static final int REQUEST_CODE_NONE = -1;

    private RequestUtils() {
    }

    /**
     * 指定した動画のサムネイルBitmapを取得する
     *
     * @param path 動画ファイルパス
     * @return サムネイルBitmap
     */
    public static Bitmap getThumbnailBitmap(Context context, String path) {
        Bitmap thumb = null;
        // Empty paths and missing files return null without creating a retriever.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(context, Uri.parse(path));
                String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // METADATA_KEY_DURATION is in milliseconds while getFrameAtTime takes
                // microseconds, so half the duration is scaled by 1000. For example, a 10000 ms
                // video gives 5000000 µs, the middle frame.
                long time = (Long.parseLong(duration) / 2) * 1000;
                thumb = mediaMetadataRetriever.getFrameAtTime(time);
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
                thumb = null;
            }
        }
        return thumb;
    }

    /**
     * 動画ファイルの再生時間を取得する.
     * @param context Context
     * @param path 動画ファイルのパス
     * @return 動画ファイルの再生時間(ミリ秒)
     */
    public static int getVideoDuration(Context context, String path) {
        int duration = 0;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, Uri.parse(path));
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Released before parsing, so a malformed duration string still frees the retriever.
            mediaMetadataRetriever.release();
            duration = Integer.parseInt(durationStr);
        } catch (Exception e) {
            // Any failure, including a missing duration, reports 0 ms.
            duration = 0;
        }

        return duration;
    }

    /**
     * OPENREC.tvと連携する.
     *
     * @param activity Activity
     * @param movieId  動画ID
     * @return true:連携処理開始, false:連携処理開始に失敗
     */
    public static boolean cooperationOpenrecTv(final Activity activity, final String movieId, int requestCode) {
        final String uuid = PreferencesUtils.getUuid(activity);
        boolean result = false;
        // Without a saved terminal ID nothing is launched or shown.
        if (uuid == null) {
            return result;
        }
        try {
            if (PackageUtils.isInstalled(activity, activity.getString(R.string.openrecviewapp_package))) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The scheme comes from resources, and setPackage limits resolution to the viewer
                // app.
                intent.setData(Uri.parse(activity.getString(R.string.openrecviewapp_schema) + "://"));
                intent.setPackage(activity.getString(R.string.openrecviewapp_package));
                intent.putExtra("sdk_cooperation", true);
                intent.putExtra("terminal_id", uuid);
                intent.putExtra("movie_id", movieId);
                if (requestCode != REQUEST_CODE_NONE) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
            } else {

                // Any earlier dialog with the same tag is removed in the same transaction that
                // adds the new one, so install prompts do not stack.
                final FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                Fragment prev = activity.getFragmentManager().findFragmentByTag("alert_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                AlertDialogFragment apkupdate = AlertDialogFragment.newInstance(activity.getString(R.string.install_openrectv_tips), 0, false, false);

                apkupdate.setListener(new AlertDialogFragment.OnButtonClickListener() {
                    @Override
                    public void onNegativeClick(int requestDialogId) {

                    }

                    @Override
                    public void onPositiveClick(int requestDialogId) {
                        // The dialog's own ID is passed on as the request code, not the
                        // requestCode given to cooperationOpenrecTv.
                        openMarketOpenrecTv(activity, uuid, movieId, requestDialogId);
                    }

                });

                apkupdate.show(ft, "alert_dialog");
            }
            // True here only means the viewer was launched or the install dialog was shown.
            result = true;
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e);
            result = false;
        }

        return result;
    }

    /**
     * For example, terminal ID abc and movie ID 42 give &referrer=link:abc:42, which openMarket
     * appends to the details URL.
     */
    private static void openMarketOpenrecTv(Activity activity, String uuid, String movieId, int requestCode) {
        String referrer = "&referrer=link:" + uuid + ":" + movieId;
        openMarket(activity, OPENRECTV_APP_ID, referrer, requestCode);
    }

    public static void openMarket(Activity activity, String appId, String referrer, int requestCode) {
        String urlStr = "market://details?id=" + appId;
        if (!TextUtils.isEmpty(referrer)) {
            urlStr = urlStr + referrer;
        }
        Uri uri = Uri.parse(urlStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        boolean startMaket = false;

        // Among activities that can open the market URI, only the one from the com.android.vending
        // package is used, launched explicitly by component in a new task.
        final List<ResolveInfo> otherApps = activity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : otherApps) {
            if (!resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                continue;
            }
            ActivityInfo otherApp = resolveInfo.activityInfo;
            ComponentName componentName = new ComponentName(otherApp.applicationInfo.packageName, otherApp.name);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setComponent(componentName);
            if (requestCode != REQUEST_CODE_NONE) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            startMaket = true;
            break;
        }

        // Without a matching store activity, the same app ID and referrer go to the web store URL.
        // That URL is opened by whichever app handles https links, without the task flags.
        if (!startMaket) {
            urlStr = "https://play.google.com/store/apps/details?id=" + appId;
            if (!TextUtils.isEmpty(referrer)) {
                urlStr = urlStr + referrer;
            }

            uri = Uri.parse(urlStr);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            if (requestCode != REQUEST_CODE_NONE) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * OpenrecSDKの各種連携状態を取得する.<br>
     * コールバックにて連携状態を返す.
     *
     * @param context  Context
     * @param coreData ニコニコ動画の認証に使う設定情報
     * @param listener コールバックリスナー
     * @param extra    コールバックにそのまま渡される任意の値
     */
    public static void getAuthenticationState(final Context context, final CommonCoreData coreData, final AuthenticationStateListener listener, final Object extra) {
        // The Nico and login checks make network calls, so all of this runs on a new thread and
        // the listener is called on that thread, not the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final AuthenticationState authenticationState = new AuthenticationState();

                if (PreferencesUtils.getYoutubeAccount(context) != null) {
                    int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    // Any code that isUserRecoverableError does not flag, success included, counts
                    // as YouTube authenticated.
                    if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
                        authenticationState.authYoutube = false;
                    } else {
                        authenticationState.authYoutube = true;
                    }
                } else {
                    authenticationState.authYoutube = false;
                }

                if (PreferencesUtils.isAgreementNico(context)) {
                    try {
                        String uri = ServerNicoUtils.nicoAuth(context, coreData.nicoClientId, coreData.nicoCallbackUrl);
                        // Authorization succeeds only when the returned URI starts with the
                        // callback URL; the whole URI is then saved as the Nico auth code.
                        if (uri != null && uri.startsWith(coreData.nicoCallbackUrl)) {
                            PreferencesUtils.setNicoAuthCode(context, uri);
                            authenticationState.authNico = true;
                        } else {
                            authenticationState.authNico = false;
                        }
                    } catch (IOException e) {
                        LogUtils.LOGE(TAG, e);
                        authenticationState.authNico = false;
                    }
                } else {
                    authenticationState.authNico = false;
                }

                LoginUserInfo loginUserInfo = null;
                try {
                    // Reloads from the server on every call. On failure, onError receives the
                    // YouTube and Nico results already filled in, while the remaining fields are
                    // left unset by this method.
                    loginUserInfo = LoginUserInfo.getInstanceAndLoad(context);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e, authenticationState, extra);
                    }
                    return;
                }
                authenticationState.authFacebook = loginUserInfo.isAuthFacebook();
                authenticationState.authTwitter = loginUserInfo.isAuthTwitter();
                authenticationState.authOpenrecTv = loginUserInfo.isOpenrecConnectStatus();

                if (listener != null) {
                    listener.onResponse(loginUserInfo, authenticationState, extra);
                }
            }
        }).start();
    }

    /**
     * Both methods run on the background thread started by getAuthenticationState, and extra comes
     * back unchanged so the reply can be matched to its request.
     */
    public interface AuthenticationStateListener {
        public abstract void onResponse(LoginUserInfo loginUserInfo, AuthenticationState authenticationState, final Object extra);

        public abstract void onError(Exception e, AuthenticationState authenticationState, final Object extra);
    }

}
