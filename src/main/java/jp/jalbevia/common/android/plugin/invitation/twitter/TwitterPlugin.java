/*
 * Static entry points called from Unity drive the Twitter invitation flow and report back by
 * sending named messages to a Unity game object. sendDirectMessageToFollower stores the invitation
 * text and then fetches followers if an access token exists; otherwise it starts authorization
 * first. When the authorization callback intent returns, it reaches the manager through the
 * PluginCallback registered on the activity, and success triggers the follower fetch. A non-empty
 * follower list opens the invitation dialog, and the choice made there sends the stored text to
 * the user's own status or as direct messages. All state is held in static fields, and the manager
 * and callback are each created once, on first need.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.Intent;
import android.graphics.Color;

import java.util.List;

import jp.jalbevia.common.android.plugin.BasePlugin;
import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.plugin.invitation.InvitationData;
import jp.jalbevia.common.android.plugin.invitation.InvitationDialog;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.Util;

/**
 * 
 * Twitterプラグインクラス
 * 
 */
public class TwitterPlugin extends BasePlugin {

	/** デバッグ用TAG */
	private static final String TAG = TwitterPlugin.class.getSimpleName();

	/** TwitterManager */
	private static TwitterManager sTwitterManager;
	/** リスナーが設定されているゲームオブジェクト */
	private static String sListenerGameObjectName;
	/** PluginCallback */
	private static PluginCallback sCallback;
	/** バーの色 */
	private static int sBarColor;
	/** 招待メッセージ */
	private static String sInvitationMessage;
	/** バーの色が選択されたかどうか */
	private static boolean sIsSelectedColor = false;

	//===============================================
	//	関数呼び出し用
	//===============================================
	/**
	* Unityで設定されたGameObjectの名前をセットする
	* 
	* @param gameObject
	*/
	public static void setTwitterListenerGameObject(String gameObject) {
		// Every notification to Unity is addressed to this name, so set it before starting any
		// flow.
		LogUtil.d(TAG, "setTwitterListenerGameObject gameObject:" + gameObject);
		sListenerGameObjectName = gameObject;
		// Initializing here also registers the activity callback before any authorization intent
		// can arrive.
		initialize();
	}

	/**
	* バーの色を変更する
	* 
	* @param red
	* @param green
	* @param blue
	*/
	public static void setBarColor(String red, String green, String blue) {
		LogUtil.d(TAG, "setBarColor " + "red:" + red + " green:" + green + " blue:" + blue);
		// An empty component counts as 0, and other text is parsed as a decimal int; for example,
		// "255", "128" and "" give Color.rgb(255, 128, 0). Non-numeric text throws
		// NumberFormatException.
		int r = Util.isEmpty(red) ? 0 : Integer.parseInt(red);
		int g = Util.isEmpty(green) ? 0 : Integer.parseInt(green);
		int b = Util.isEmpty(blue) ? 0 : Integer.parseInt(blue);
		sBarColor = Color.rgb(r, g, b);
		// This flag makes showInvitationDialog use the constructor that takes the bar color.
		// Without it, the constructor without a color is used.
		sIsSelectedColor = true;
	}

	/**
	* フォロワーにDMを送る
	* 
	* @param message
	*/
	public static void sendDirectMessageToFollower(String message) {
		LogUtil.d(TAG, "sendDirectMessageToFollower message:" + message);
		// initialize can be repeated, because each step creates its object only when the static
		// field is still null.
		initialize();
		// The text is stored before any asynchronous work, because the dialog callbacks read it
		// only after authorization and the follower fetch have finished.
		sInvitationMessage = message;
		// With no token, authorization runs first, and onCompleteAuthorize then requests the
		// follower list.
		if (sTwitterManager.hasAccessToken()) {
			sTwitterManager.requestTwitterFollowerList();
		} else {
			sTwitterManager.requestAccessToken();
		}
	}

	//===============================================
	//	処理
	//===============================================
	/**
	* 初期化
	*/
	private static void initialize() {
		LogUtil.v(TAG, "initialize");
		initManager();
		initPluginCallback();
	}

	/**
	* TwitterManagerの初期化
	*/
	private static void initManager() {
		LogUtil.v(TAG, "initManager sTwitterManager:" + (sTwitterManager == null ? "null" : "initialized"));
		if (sTwitterManager == null) {
			// The manager is a singleton, and its callback is set only on this first creation.
			sTwitterManager = TwitterManager.getInstance(getContext());
			sTwitterManager.setTwitterManagerCallback(new TwitterManager.TwitterManagerCallback() {

				@Override
				public void onStartProgress() {
					// Unity receives "1" to show the progress indicator and "0" to hide it.
					sendChangeVisibleProgressMessage(true);
				}

				@Override
				public void onFinishProgress() {
					sendChangeVisibleProgressMessage(false);
				}

				@Override
				public void onCompleteAuthorize() {
					// 認証完了後は、フォロワーデータをリクエストする
					sTwitterManager.requestTwitterFollowerList();
				}

				@Override
				public void onCompleteFollowersList(List<InvitationData> list) {
					// Error code 4 comes only from this check, which is separate from the codes
					// TwitterManager reports.
					if (list == null || list.size() == 0) {
						sendErrorMessage(4, "It failed to get followers data");
					} else {
						// フォロワーデータが正常に取得できた場合は、ダイアログを表示する。
						showInvitationDialog(list);
					}
				}

				@Override
				public void onErrorTwitter(int error, String errorMessage) {
					// エラーの送信
					sendErrorMessage(error, errorMessage);
				}

				@Override
				public void onCompleteSendMessage() {
					// メッセージの送信完了時
					sendCompleteMessage();
				}
			});
		}
	}

	/**
	* 招待ダイアログの表示
	* 
	* @param list
	*/
	private static void showInvitationDialog(List<InvitationData> list) {
		LogUtil.v(TAG, "showInvitationDialog list.size():" + (list == null ? "null" : list.size()));
		InvitationDialog.InvitationDialogCallback callback = new InvitationDialog.InvitationDialogCallback() {

			@Override
			public void onRequestSendOwnMessage() {
				// A null list makes sendMessage post the message as the user's own status instead
				// of sending direct messages.
				sTwitterManager.sendMessage(null, sInvitationMessage);
			}

			@Override
			public void onRequestSendDirectMessage(List<InvitationData> list) {
				// Sends the stored text as a direct message to each follower selected in the
				// dialog.
				sTwitterManager.sendMessage(list, sInvitationMessage);
			}
		};
		InvitationDialog dialog = null;
		if (sIsSelectedColor) {
			dialog = new InvitationDialog(getContext(), 0, list, sBarColor, callback);
		} else {
			dialog = new InvitationDialog(getContext(), 0, list, callback);
		}
		dialog.show();
	}

	/**
	* PluginCallbackを初期化する
	*/
	private static void initPluginCallback() {
		LogUtil.v(TAG, "initPluginCallback");
		if (sCallback == null) {
			sCallback = new PluginCallback() {

				@Override
				public int onGetPluginCode() {
					return 3;
				}

				@Override
				public boolean onIsNewIntent(Intent intent) {
					// Claims an intent only when the manager exists and the intent's data URI
					// starts with the configured Twitter callback URL.
					return sTwitterManager != null && sTwitterManager.isTwitterCallbackIntent(intent);
				}

				@Override
				public void onNewIntent(Intent intent) {
					// completeAuthorize reads the oauth_verifier query parameter and exchanges it
					// for an access token in the background.
					sTwitterManager.completeAuthorize(intent);
				}

				@Override
				public boolean onIsActivityResult(int requestCode, int resultCode, Intent data) {
					// This plugin never claims activity results, so the onActivityResult body
					// below stays empty.
					return false;
				}

				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
				}
			};
			// Runs once, because sCallback is non-null after the first call.
			getActivity().setPluginCallback(sCallback);
		}
	}

	//===============================================
	//	Unityへの通知
	//===============================================
	/**
	* メッセージを送信完了時に呼ぶ
	*/
	private static void sendCompleteMessage() {
		sendTwitterMessage("OnCompleteSendDirectMessageToFollower", "");
	}

	/**
	* メッセージをエラー時に呼ぶ
	* 
	* @param errorCode
	* @param errorMessage
	*/
	private static void sendErrorMessage(int errorCode, String errorMessage) {
		// Code and text are joined by "##TF##"; for example, code 3 gives "3##TF##We failed
		// authentication".
		sendTwitterMessage("OnErrorSendDirectMessageToFollower", String.valueOf(errorCode) + "##TF##"
				+ errorMessage);
	}

	/**
	* 進捗ダイアログの表示非表示切替を伝える
	* 
	* @param isShown
	*/
	private static void sendChangeVisibleProgressMessage(boolean isShown) {
		sendTwitterMessage("OnChangeVisibleProgress", isShown ? "1" : "0");
	}

	/**
	* メッセージを送信する
	* 
	* @param functionName
	* @param parameter
	*/
	private static void sendTwitterMessage(String functionName, String parameter) {
		// Uses the stored game object name, so a message sent before setTwitterListenerGameObject
		// is addressed to null.
		sendMessage(sListenerGameObjectName, functionName, parameter);
	}
}
