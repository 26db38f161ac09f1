/*
 * Keeps two process-wide settings that the Unity side sets: the name of the game object that gets
 * push messages, and whether the game is in the foreground. Both are plain static fields, null and
 * false until set.
 */
package jp.jalbevia.common.android.plugin.remotepush.data;

/**
 * Unity側から設定されたプッシュ通知の受信設定を保持するクラス
 */
public class ListenerData {

	/**
	 * Null until the Unity side sets it; sendRegisterID passes it along unchanged.
	 */
	private static String sListenerGameObjectName;
	private static boolean sIsForeground;

	public static String getListenerGameObjectName() {
		return sListenerGameObjectName;
	}

	public static void setListenerGameObjectName(String listenerGameObjectName) {
		sListenerGameObjectName = listenerGameObjectName;
	}

	/**
	 * ゲームがフォアグラウンドのときtrue（既定はfalse）
	 */
	public static boolean isForeground() {
		return sIsForeground;
	}

	public static void setIsForeground(boolean isForeground) {
		sIsForeground = isForeground;
	}
}
