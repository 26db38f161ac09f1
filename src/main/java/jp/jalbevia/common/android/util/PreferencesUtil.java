/*
 * Typed load and save wrappers around one private SharedPreferences file, reached through
 * Util.getApplicationContext, so the current Unity activity must be available. Each save gets a
 * new editor and commits synchronously before returning.
 */
package jp.jalbevia.common.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferencesUtil {

	private static final String PREFERENCES_NAME = "PREFERENCES_NAME";

	private static SharedPreferences getSharedPreferences() {
		return Util.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static Editor getEditor() {
		return getSharedPreferences().edit();
	}

	public static String loadPreferences(String key, String defValue) {
		return getSharedPreferences().getString(key, defValue);
	}

	public static void savePreferences(String key, String value) {
		getEditor().putString(key, value).commit();
	}

	/**
	 * Pairs keys and values only up to the shorter array and writes them in a single commit. With
	 * 3 keys and 2 values, the third key is ignored.
	 */
	public static void savePreferences(String[] keys, String[] values) {
		Editor editor = getEditor();
		int min = Math.min(keys.length, values.length);
		for(int i = 0;i < min;i++) {
			editor.putString(keys[i], values[i]);
		}
		editor.commit();
	}

	public static long loadPreferences(String key, long defValue) {
		// Reading a key that was stored with a different type throws ClassCastException.
		return getSharedPreferences().getLong(key, defValue);
	}

	public static void savePreferences(String key, long value) {
		getEditor().putLong(key, value).commit();
	}

	public static boolean loadPreferences(String key, boolean defValue) {
		return getSharedPreferences().getBoolean(key, defValue);
	}

	public static void savePreferences(String key, boolean value) {
		getEditor().putBoolean(key, value).commit();
	}
}
