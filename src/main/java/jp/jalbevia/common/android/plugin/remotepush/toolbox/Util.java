/*
 * Helpers for the push plugin. They log straight to the Android log, send the registration ID to
 * the Unity listener named in ListenerData, download and scale bitmaps, and pass the empty-string
 * check on to the common Util.
 */
package jp.jalbevia.common.android.plugin.remotepush.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.jalbevia.common.android.plugin.remotepush.data.ListenerData;

/**
 * プッシュ通知プラグインの共通処理
 * プッシュ通知はActivityのないプロセスを起動することがあるため、LogUtilを使わずに直接ログ出力する
 */
public class Util {

	private static final String TAG_NAME = "RemotePushNotification";

	/**
	 * Unity側でレジストレーションIDを受け取るメソッド名
	 */
	private static final String ON_POST_GET_REGISTER_ID = "OnPostGetRegisterID";

	/**
	 * DEBUGレベルのログを出力する。引数が2つ以上のときは先頭をタグとし、残りを空白でつなぐ
	 * @param strings ログ出力する文字列
	 */
	public static void d(String... strings) {
		// Null or zero arguments log nothing.
		if(strings != null && strings.length != 0) {
			// With one argument the default tag is used. For example, d("A", "b", "c") logs "b c"
			// under tag "A", and d("x") logs "x" under RemotePushNotification.
			String tag = (strings.length == 1) ? TAG_NAME : strings[0];
			StringBuilder log = new StringBuilder();
			for(int i = (strings.length == 1) ? 0 : 1;i < strings.length;i++) {
				if(log.length() != 0) {
					log.append(" ");
				}
				log.append(strings[i]);
			}
			Log.d(tag, log.toString());
		}
	}

	/**
	 * レジストレーションIDをUnity側のリスナーに送信する（リスナー未設定のときは送信しない）
	 */
	public static void sendRegisterID(String registerID) {
		// Sends whatever listener name is stored at the moment, which is null until the Unity side
		// sets one.
		jp.jalbevia.common.android.util.Util.sendMessage(
				ListenerData.getListenerGameObjectName(), ON_POST_GET_REGISTER_ID, registerID);
	}

	/**
	 * URLから画像を取得する。取得できないときはnullを返す
	 */
	public static Bitmap getBitmapFromURL(String url) {
		try {
			// An IOException from opening, reading or closing is logged and turns into null. A
			// body that is not an image also yields null from decodeStream.
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				// The nested finally blocks close the stream and then drop the connection, even
				// after decoding returns.
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch(IOException e) {
			d(TAG_NAME, "getBitmapFromURL", url, e.toString());
			return null;
		}
	}

	/**
	 * 画像を指定サイズに拡大縮小する。nullのときはnullを返す
	 */
	public static Bitmap bitmapResize(Bitmap bitmap, int width, int height) {
		if(bitmap == null) {
			return null;
		}
		// Filtering is on. The aspect ratio is not kept: 200x100 scaled to 50x50 comes out square.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static boolean isEmpty(String string) {
		return jp.jalbevia.common.android.util.Util.isEmpty(string);
	}
}
