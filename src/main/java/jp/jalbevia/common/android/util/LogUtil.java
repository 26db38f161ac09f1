/*
 * Logging helpers that write output only when EnvironmentData.isDebug() is true. The v, d and e
 * methods all funnel into outputLog with their level. A single string is logged under the default
 * tag. With two or more strings, the first is the tag and the rest are joined with spaces, so
 * d("Net", "code", "200") logs "code 200" under the tag "Net". A null or empty array logs nothing.
 */
package jp.jalbevia.common.android.util;

import android.util.Log;

import jp.jalbevia.common.android.data.EnvironmentData;

public class LogUtil {

	private static final String TAG_NAME = "UnityPluginForAndroid";

	/**
	 * 詳細レベルVERBOSEのデバッグ用ログを表示するメソッド<br>
	 * ログタグを指定しない場合は「UnityPluginForAndroid」というタグ名が設定されます
	 * @param strings ログ出力する文字列
	 */
	public static void v(String... strings) {
		outputLog(Log.VERBOSE, strings);
	}

	/**
	 * 詳細レベルDEBUGのデバッグ用ログを表示するメソッド<br>
	 * ログタグを指定しない場合は「UnityPluginForAndroid」というタグ名が設定されます
	 * @param strings ログ出力する文字列
	 */
	public static void d(String... strings) {
		outputLog(Log.DEBUG, strings);
	}

	/**
	 * 詳細レベルERRORのデバッグ用ログを表示するメソッド<br>
	 * ログタグを指定しない場合は「UnityPluginForAndroid」というタグ名が設定されます
	 * @param strings ログ出力する文字列
	 */
	public static void e(String... strings) {
		outputLog(Log.ERROR, strings);
	}

	private static void outputLog(int logLevel, String[] strings) {
		if(EnvironmentData.isDebug()) {  // 設定がデバッグのときのみログ出力する
			if(strings != null && strings.length != 0) {
				
				// ログタグを設定する
				String tag = (strings.length == 1) ? TAG_NAME : strings[0];

				// ログ文字列を設定する
				String log = (strings.length == 1) ? strings[0] : getLog(strings);

				// ログ出力する
				switch(logLevel) {
				case Log.VERBOSE:
					Log.v(tag, log);
					break;
				case Log.DEBUG:
					Log.d(tag, log);
					break;
				case Log.ERROR:
					Log.e(tag, log);
					break;
				// Only the three levels passed by the public methods reach Log; any other level is
				// ignored.
				default:
					break;
				}
			}
		}
	}

	private static String getLog(String[] strings) {
		StringBuilder stringBuilser = new StringBuilder();
		// The loop starts at index 1 because index 0 holds the tag; spaces go only between parts.
		for(int i = 1;i < strings.length;i++) {
			if(i != 1) {
				stringBuilser.append(" ");
			}
			stringBuilser.append(strings[i]);
		}
		return stringBuilser.toString();
	}
}
