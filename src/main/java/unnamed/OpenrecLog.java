/*
 * Writes the recorder's debug messages to the Android log under one fixed tag.
 */
package unnamed;

import android.util.Log;

/** The recorder's debug log. */
final class OpenrecLog {

    private static final String TAG = "Openrec";

    static void debug(String message) {
        Log.d(TAG, message);
    }

    private OpenrecLog() {
    }
}
