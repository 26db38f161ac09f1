/*
 * Every LOGE and LOGD overload has an empty body, so calls from the other utilities have no
 * effect.
 */
package jp.co.dalrizo.openrec.util;

/**
 * ログ出力用（出力は行わない）
 *
 */
public class LogUtils {

	public static void LOGE(String tag, String message, Throwable cause) {
	}

	public static void LOGE(String tag, String message) {
	}

	public static void LOGE(String tag, Exception e) {
	}

	public static void LOGD(String tag, String message, Throwable cause) {
	}

	public static void LOGD(String tag, String message) {
	}


}
