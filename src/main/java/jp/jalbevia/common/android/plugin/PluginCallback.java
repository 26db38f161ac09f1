package jp.jalbevia.common.android.plugin;

import android.content.Intent;

/**
 * GameActivityからプラグインへ結果を渡すためのコールバック
 * 各プラグインは自分のコードを返し、自分宛ての結果・Intentかどうかを判定する
 */
public interface PluginCallback {

	/**
	 * @return プラグインコード (1:課金 2:ゲームセンター 3:Twitter)
	 */
	int onGetPluginCode();

	/**
	 * @return このプラグインが処理するActivityの結果ならtrue
	 */
	boolean onIsActivityResult(int requestCode, int resultCode, Intent data);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * @return このプラグインが処理するIntentならtrue
	 */
	boolean onIsNewIntent(Intent intent);

	void onNewIntent(Intent intent);
}
