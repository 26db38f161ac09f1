package jp.jalbevia.common.android.plugin;

import android.content.Context;

import jp.jalbevia.common.android.activity.GameActivity;
import jp.jalbevia.common.android.util.PreferencesUtil;
import jp.jalbevia.common.android.util.Util;

/**
 * プラグインのスーパークラス
 * プラグインクラスから呼ばれるAndroidの共通処理などを用意する
 */
public class BasePlugin {

    /**
     * @return コンテキストを取得する
     */
    protected static Context getContext(){
        return Util.getContext();
    }

    /**
     * @return アプリケーションコンテキストを取得する
     */
    protected static Context getApplicationContext(){
        return Util.getApplicationContext();
    }

    /**
     * @return アクティビティを取得する
     */
    protected static GameActivity getActivity(){
        return Util.getActivity();
    }

    /**
     * キー、値のペアでプリファレンスに保存する
     * @param key　キー
     * @param value　値
     */
    protected void savePrefereces(String key, String value) {
        // Unlike the static helpers, the preference wrappers are instance methods, so they need a
        // plugin instance.
        PreferencesUtil.savePreferences(key, value);
    }

    /**
     * キー、値のペアでプリファレンスに保存する
     * @param key　キー
     * @param value　値
     */
    protected void savePrefereces(String key, boolean value) {
        PreferencesUtil.savePreferences(key, value);
    }

    /**
     * キー、値のペアでプリファレンスに保存する
     * @param key　キー
     * @param value　値
     */
    protected void savePrefereces(String key, long value) {
        PreferencesUtil.savePreferences(key, value);
    }

    /**
     * 値を読み込む
     * @param key 　キー
     * @param defValue　初期値
     * @return 読み込んだ値
     */
    protected String loadPreferences(String key, String defValue) {
        // The type of defValue selects the overload, so read a key with the same type used to save
        // it.
        return PreferencesUtil.loadPreferences(key, defValue);
    }

    /**
     * 値を読み込む
     * @param key 　キー
     * @param defValue　初期値
     * @return 読み込んだ値
     */
    protected boolean loadPreferences(String key, boolean defValue) {
        return PreferencesUtil.loadPreferences(key, defValue);
    }


    /**
     * 値を読み込む
     * @param key 　キー
     * @param defValue　初期値
     * @return 読み込んだ値
     */
    protected long loadPreferences(String key, long defValue) {
        return PreferencesUtil.loadPreferences(key, defValue);
    }

    /**
     * Unity側にメッセージを送る
     * @param listenerGameObjectName Unityゲームオブジェクト名
     * @param unityHandlerName Unity側のメッセージ受信メソッド名
     * @param message Unity側に送るメッセージ
     */
    protected static void sendMessage(String listenerGameObjectName, String unityHandlerName, String message){
        // Static so that the static plugin entry points can send to Unity without a plugin
        // instance. unityHandlerName names the receiving method on the game object.
        Util.sendMessage(listenerGameObjectName, unityHandlerName, message);
    }
}
