/*
 * Extends the AndroidPlugin activity to wire in billing and plugin event routing. On creation it
 * gets the shared BillingManager, which it unbinds on destroy. Plugins register PluginCallbacks,
 * one per plugin code. onActivityResult and onNewIntent go to the first registered callback that
 * claims the event, falling back to the superclass when none does. Intents whose data starts with
 * the invitation callback URL resource are saved to preferences instead of being routed.
 */
package jp.jalbevia.common.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.onevcat.uniwebview.AndroidPlugin;

import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.plugin.billing.BillingManager;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.PreferencesUtil;
import jp.jalbevia.common.android.util.ResourceUtil;

public class GameActivity extends AndroidPlugin {

	private static final String TAG = GameActivity.class.getSimpleName();

	private BillingManager billingManager;

	private List<PluginCallback> pluginCallbackList;

	/* --------------------------------------------------------------------------------
	 * GameActivity内の初期処理および2Dアプリから呼び出し可能な処理
	 * -------------------------------------------------------------------------------- */

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so the callback list exists before any plugin registers.
		initialize();
	}

	/**
	 * 初期化用
	 */
	private void initialize() {
		LogUtil.v(TAG, "initialize");

		initVariable();
		initBilling();
	}

	/**
	 * 変数初期化
	 */
	private void initVariable() {
		LogUtil.v(TAG, "initVariable");

		// Registration order is dispatch priority: earlier callbacks are asked first in both event
		// handlers.
		this.pluginCallbackList = new ArrayList<>();
	}

	/**
	 * 課金処理関連の初期化
	 */
	private void initBilling() {
		LogUtil.v(TAG, "initBilling");

		this.billingManager = BillingManager.getInstance();
	}

	/**
	 * プラグインコールバック登録処理
	 * @param newCallback プラグインコールバック
	 */
	public void setPluginCallback(PluginCallback newCallback) {
		LogUtil.v(TAG, "setPluginCallback");

		// Duplicates are decided by plugin code only: if A with code 1 is registered and then B
		// with code 1, B is silently dropped and A keeps receiving events.
		int plugInCode = newCallback.onGetPluginCode();
		for (PluginCallback pluginCallback : this.pluginCallbackList) {

			if (plugInCode == pluginCallback.onGetPluginCode()) {
				// 既に同じタイプのCallbackが登録されていれば何もしない
				return;
			}
		}

		this.pluginCallbackList.add(newCallback);
	}

	/* --------------------------------------------------------------------------------
	 * AndroidPluginからオーバーライドされるメソッド
	 * -------------------------------------------------------------------------------- */

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// Null only if onCreate never reached initBilling.
		if(billingManager != null) {
			billingManager.unbindService();
		}
		super.onDestroy();
	}

	/**
	 * onActivityResult
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

		for (PluginCallback pluginCallback : this.pluginCallbackList) {

			// Only the first callback that claims the result handles it; later callbacks are not
			// asked and the superclass is not called.
			if ( ! pluginCallback.onIsActivityResult(requestCode, resultCode, data)) {
				continue;
			}
			pluginCallback.onActivityResult(requestCode, resultCode, data);

			return;
		}

		// Reached only when the list is empty or no callback claimed the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * onNewIntent
	 */
	@Override
	public void onNewIntent(Intent intent) {
		LogUtil.v(TAG, "onNewIntent intent:" + intent);

		// Checked before plugin callbacks, so no plugin and not the superclass ever sees an
		// invitation intent.
		if (isInvitationCallbackIntent(intent)) {
			// アプリ招待
			PreferencesUtil.savePreferences("invitaionDataKey", intent.getDataString());
			return;
		}

		for (PluginCallback pluginCallback : this.pluginCallbackList) {
			if ( ! pluginCallback.onIsNewIntent(intent)) {
				continue;
			}

			pluginCallback.onNewIntent(intent);

			return;
		}

		super.onNewIntent(intent);
	}

	// --------------------------------------------------------------------------------------------
	// private method
	// --------------------------------------------------------------------------------------------

	/**
	 * リソースで定義された招待コールバックURLで始まっているか調べる
	 *
	 * @param intent
	 *          Intent情報
	 * @return true:招待コールバックURLと一致 false:招待コールバックURLと一致しない
	 */
	private boolean isInvitationCallbackIntent(Intent intent) {

		// Null intent or data means not an invitation; otherwise the full data string must begin
		// with the "invitation_callback_url" resource string, so data extending that prefix with a
		// query matches while data differing anywhere in the prefix does not.
		if (intent == null || intent.getData() == null ||
						! intent.getData().toString().startsWith(ResourceUtil.getString("invitation_callback_url"))) {
			LogUtil.d(TAG, "isInvitationCallbackIntent:false");
			return false;
		}
		LogUtil.d(TAG, "isInvitationCallbackIntent:true");
		return true;
	}
}
