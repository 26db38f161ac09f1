package jp.co.dalrizo.openrec;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.ui.HomeActivity;
import jp.co.dalrizo.openrec.ui.PlayingRecFragment;
import jp.co.dalrizo.openrec.ui.PostVideoActivity;
import jp.co.dalrizo.openrec.ui.RecDialogFragment;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

/**
 * The SDK's screens, as the recorder reaches them by reflection: every method is public static
 * with the parameter types the recorder looks up.
 */
public final class OpenrecUi {

    private OpenrecUi() {
    }

    public static String getVersion(Context context) {
        return ServerOpenrecUtils.getVersion();
    }

    /** Writes the device list that comes with the SDK to the given path. */
    public static void copyPhoneInfosToSdcard(Context context, String path) {
        FileUtils.copyRawFile(context, R.raw.white_black_list_android, path);
    }

    /** Records the commentary of a recording mode (0 none, 1 face camera, 2 voice) during play. */
    public static void startRec(Activity activity, int recMode, int cameraViewPosition, boolean needRecordStatus, int statusViewPosition) {
        PlayingRecFragment.startRec(activity, recMode, cameraViewPosition, needRecordStatus, statusViewPosition);
    }

    public static void stopRec(Activity activity) {
        PlayingRecFragment.stopRec(activity);
    }

    /** Uploads again what is left unfinished, also what a first attempt still marks as under way. */
    public static void uploadForceRetry(Context context) {
        AmazonS3NetworkService.retry(context, false);
    }

    /** The post screen for the last recording, in the language the bundle names. */
    public static void showPostVideoView(final Context context, final Bundle bundle) {
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocaleUtils.saveLocale(activity, bundle);
                PostVideoActivity.showPostVideoView(activity, bundle);
            }
        });
    }

    /** The recording-mode dialog, in the language the bundle names. */
    public static void showPlayingRecView(final Activity activity, final Bundle bundle, final DialogInterface.OnDismissListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocaleUtils.saveLocale(activity, bundle);
                RecDialogFragment.show(activity, listener);
            }
        });
    }

    /** Opens the SDK's home screen in the game's language (the Bundle's "language"). */
    public static void showHomeView(final Context context, final Bundle bundle) {
        LocaleUtils.saveLocale(context, bundle);
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HomeActivity.showHomeView(activity, bundle);
            }
        });
    }
}
