package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The recorder's preferences, in the SDK's "db_openrec" file. */
final class PrefsHolder {

    final SharedPreferences preferences;

    PrefsHolder(Context context) {
        preferences = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
    }
}
