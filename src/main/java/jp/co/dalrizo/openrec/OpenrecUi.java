package jp.co.dalrizo.openrec;

import android.content.Context;

import jp.co.dalrizo.openrec.util.FileUtils;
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
}
