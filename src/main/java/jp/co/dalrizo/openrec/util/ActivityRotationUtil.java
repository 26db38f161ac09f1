/*
 * Saves the activity's current orientation and display rotation to default SharedPreferences, and
 * later locks an activity to the matching fixed orientation, including the reverse portrait and
 * reverse landscape variants. saveRotationInfo must run first; until then the readers fall back to
 * portrait and rotation 0. The remaining helpers classify a screen from DisplayMetrics by shape
 * and density and derive a minimum scale from the density.
 */
package jp.co.dalrizo.openrec.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * 方向回転クラス.
 */
public final class ActivityRotationUtil {

    private ActivityRotationUtil() {
        // Do nothing.
    }

    private static final int MINIMUM_THRESHOLD_DPI = 320; // 超解像度指定

    public static final float TABLET_THRESHOLD_SIZE = 360.0f;

    private static final String PREF_IS_PORTRAIT = "is_portrait";
    private static final String PREF_SCREEN_ROTATION = "screen_rotation";

    /**
     * The is_portrait key holds the Configuration.ORIENTATION_* int, not a boolean; the rotation
     * is the Display constant, 0 to 3 for 0 to 270 degrees.
     */
    public static void saveRotationInfo(Activity activity) {

        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt(PREF_IS_PORTRAIT, config.orientation);
        editor.putInt(PREF_SCREEN_ROTATION, activity.getWindowManager().getDefaultDisplay().getRotation());
        editor.apply();
    }

    public static boolean setRotation(Activity activity) {

        boolean changed = false;
        Intent intent = activity.getIntent();
        // With no launch intent nothing is read or changed and false is returned.
        if (intent != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            int portrait = sp.getInt(PREF_IS_PORTRAIT, Configuration.ORIENTATION_PORTRAIT);
            int screenRotation = sp.getInt(PREF_SCREEN_ROTATION, 0);

            int rotation = 0;
            if (portrait == Configuration.ORIENTATION_PORTRAIT) {
                // Rotation 2 or 3 (180 or 270 degrees) selects the reverse orientation. Example:
                // stored landscape with rotation 3 gives SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                // landscape with rotation 1 gives SCREEN_ORIENTATION_LANDSCAPE.
                if (screenRotation > 1) {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            } else {
                if (screenRotation > 1) {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }
            // The orientation is requested and the locale refreshed only when it differs from the
            // current request, so a repeated call returns false.
            if (rotation != activity.getRequestedOrientation()) {
                activity.setRequestedOrientation(rotation);
                LocaleUtils.refreshLocale(activity);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Any stored value other than ORIENTATION_PORTRAIT, including ORIENTATION_UNDEFINED, counts as
     * landscape; with nothing saved the default makes this false.
     */
    public static boolean isLandscape(Context context) {

        boolean flag = true;

        int portrait = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_IS_PORTRAIT, Configuration.ORIENTATION_PORTRAIT);
        if (portrait == Configuration.ORIENTATION_PORTRAIT) {
            flag = false;
        }

        return flag;
    }

    public static int getRotation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_SCREEN_ROTATION, 0);
    }

    /**
     * A square screen, with equal width and height, counts as landscape.
     */
    public static boolean isLandscape(DisplayMetrics metrics) {
        return metrics.widthPixels < metrics.heightPixels ? false : true;
    }

    /**
     * True for densityDpi below 320, such as 240 or 160, and false from 320 up.
     */
    public static boolean isMinimumDisplay(DisplayMetrics metrics) {
        return (metrics.densityDpi < MINIMUM_THRESHOLD_DPI) ? true : false;
    }

    public static boolean isLandscapeMinimumDisplay(DisplayMetrics metrics) {
        return isLandscape(metrics) && isMinimumDisplay(metrics);
    }

    /**
     * Grows by 0.3 per unit of density: density 1.0 gives 0.30 + 2 × 0.15 = 0.60, density 2.0
     * gives 0.90, and density 3.0 gives 1.20.
     */
    public static float getMinimumScale(DisplayMetrics metrics) {
        return 0.30f + (metrics.density / 0.5f) * 0.15f;
    }

}
