package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.plugin.invitation.InvitationData;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.NetworkUtil;
import jp.jalbevia.common.android.util.PreferencesUtil;
import jp.jalbevia.common.android.util.ResourceUtil;
import jp.jalbevia.common.android.util.Util;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * 
 * Twitter機能の処理をまとめたクラス
 * 
 */
public class TwitterManager {

	/** デバッグ用タグ */
	private static final String TAG = TwitterManager.class.getSimpleName();

	/** シングルトン */
	private static TwitterManager instance;

	/** ActivityContext */
	private static Context sContext;

	/** TwitterManagerのコールバッククラス */
	private TwitterManagerCallback callback;

	/** リクエストトークン */
	private RequestToken requestToken;
	/** アクセストークン */
	private AccessToken accessToken;
	/** Twitter関係インスタンス */
	private Twitter twitter;
	/** 自分のユーザーのインスタンス */
	private User myUser;

	/** アクセストークンの保存用キー */
	private static final String PREF_KEY_ACCESS_TOKEN = "TWITTER_PREF_KEY_ACCESS_TOKEN";
	/** アクセストークンの秘密鍵保存用キー */
	private static final String PREF_KEY_ACCESS_TOKEN_SECRET = "TWITTER_PREF_KEY_ACCESS_TOKEN_SECRET";
	/** フォロワーデータ取得用カーソル保存key */
	private static final String PREF_KEY_TWITTER_FOLLOWERS_CURSOR = "PREF_KEY_TWITTER_FOLLOWERS_CURSOR";

	/**
	* コンストラクタ
	* 
	* @param context
	*/
	private TwitterManager(Context context) {
		sContext = context;
	}

	/**
	* インスタンスを取得する
	* 
	* @param context
	* @return TwitterManager
	*/
	public static TwitterManager getInstance(Context context) {
		// Created once and never replaced, so only the first caller's context is kept; contexts
		// passed later are ignored.
		if (instance == null) {
			instance = new TwitterManager(context);
		}
		return instance;
	}

	/**
	* TwitterManagerからの通知を受け取るコールバックをセットする
	* 
	* @param callback
	*/
	public void setTwitterManagerCallback(TwitterManagerCallback callback) {
		this.callback = callback;
	}

	/**
	* twitterインスタンスの取得
	* 
	* @return Twitter
	*/
	private Twitter getTwitterInstance() {
		if (twitter == null) {
			// OAuth
			twitter = TwitterFactory.getSingleton();
			twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
			if (hasAccessToken()) {
				setAccessToken();
			}
		}
		return twitter;
	}

	/**
	* AccessTokenを設定する
	*/
	private void setAccessToken() {
		twitter.setOAuthAccessToken(getAccessToken());
	}

	/**
	* アクセストークンが存在するかどうか
	* 
	* @return boolean 存在する場合はtrue 存在しない場合はfalse
	*/
	public boolean hasAccessToken() {
		return getAccessToken() != null;
	}

	/**
	* アクセストークンを取得する
	* 
	* @return AccessToken
	*/
	private AccessToken getAccessToken() {
		// Cached only once both stored values are non-empty. If either is empty this returns null,
		// nothing is cached, and hasAccessToken reports false.
		if (accessToken == null) {
			String token = PreferencesUtil.loadPreferences(PREF_KEY_ACCESS_TOKEN, "");
			String tokenSecret = PreferencesUtil.loadPreferences(PREF_KEY_ACCESS_TOKEN_SECRET, "");
			if (Util.isEmpty(token) || Util.isEmpty(tokenSecret)) {
				return null;
			}
			accessToken = new AccessToken(token, tokenSecret);
		}
		return accessToken;
	}

	/**
	* アクセストークンを保存する
	*/
	private void saveAccessToken() {
		String[] keys = {
				PREF_KEY_ACCESS_TOKEN,
				PREF_KEY_ACCESS_TOKEN_SECRET
		};
		String[] values = {
				accessToken.getToken(),
				accessToken.getTokenSecret()
		};
		PreferencesUtil.savePreferences(keys, values);
	}

	/**
	* Twitterのコンシューマーキーを取得
	* 
	* @return String
	*/
	private static String getConsumerKey() {
		return ResourceUtil.getString("twitter_consumer_key");
	}

	/**
	* Twitterのコンシューマー秘密鍵を取得
	* 
	* @return String
	*/
	private static String getConsumerSecret() {
		return ResourceUtil.getString("twitter_consumer_secret");
	}

	/**
	* Twitterのコールバックを取得
	* 
	* @return String
	*/
	private static String getCallbackURL() {
		return ResourceUtil.getString("twitter_callback_url");
	}

	/**
	* アクセストークンリクエストを送る
	*/
	public void requestAccessToken() {
		if (!NetworkUtil.isConnectNetwork()) {
			// Error codes: 1 means no network, 2 means HTTP 401, and 99 means any other failure,
			// which falls to the "Unkown Error" text.
			sendErrorMessage(1);
		} else {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

				/** The error to report on the UI thread when no URL was got. */
				private int errorCode;

				@Override
				protected String doInBackground(Void... params) {
					String result = null;
					try {
						// A new request token for each authorization: one already exchanged or
						// refused can't be authorized again.
						requestToken = null;
						result = getRequestToken().getAuthorizationURL();
					} catch (TwitterException e) {
						e.printStackTrace();
						if (e.getStatusCode() == 401) {
							// This runs on the background thread, so the error is only noted here
							// and reported from onPostExecute.
							errorCode = 2;
							LogUtil.e(TAG, e.getMessage());
						} else {
							errorCode = 99;
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					// Null means the request failed with errorCode. On success the authorization
					// URL is opened with ACTION_VIEW.
					if (result != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
						sContext.startActivity(intent);
					} else {
						sendErrorMessage(errorCode);
					}
				}
			};
			task.execute();
			callback.onStartProgress();
		}
	}

	/**
	* Twitter認証完了時に呼ばれる。 その後アクセストークンを取得する。
	* 
	* @param intent
	*/
	public void completeAuthorize(Intent intent) {
		// Assumes getData() is non-null; isTwitterCallbackIntent checks this before the intent is
		// routed here.
		final String verifier = intent.getData().getQueryParameter("oauth_verifier");

		AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {

			@Override
			protected AccessToken doInBackground(String... params) {
				AccessToken token = null;
				try {
					// Uses the request token cached by requestAccessToken, so the verifier must
					// come from that same authorization.
					token = getOAuthAccessToken(verifier);
				} catch (TwitterException e) {
					LogUtil.e(TAG, e.getMessage());
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
				}
				return token;
			}

			@Override
			protected void onPostExecute(AccessToken result) {
				if (result == null) {
					// 失敗したか、キャンセルした場合はAccessTokenを取得できない
					sendErrorMessage(3);
				} else {
					// The newly granted token replaces any cached one, and is saved and set.
					accessToken = result;
					saveAccessToken();
					setAccessToken();
					if (callback != null) {
						callback.onCompleteAuthorize();
					}
				}
			}
		};
		task.execute();
	}

	/**
	* Twitterのコールバックインテントかどうかを判定する
	* 
	* @param intent
	* @return boolean
	*/
	public boolean isTwitterCallbackIntent(Intent intent) {
		// Prefix match against the configured callback URL, so query parameters after it are
		// allowed.
		if (intent != null && intent.getData() != null && intent.getData().toString().startsWith(getCallbackURL())) {
			return true;
		}
		return false;
	}

	/**
	* AccessTokenを取得する
	* 
	* @param verifier
	* @return AccessToken
	* @throws TwitterException
	*/
	private AccessToken getOAuthAccessToken(String verifier) throws TwitterException {
		return getTwitterInstance().getOAuthAccessToken(getRequestToken(), verifier);
	}

	/**
	* RequestTokenを取得する
	* 
	* @return RequestToken
	* @throws TwitterException
	*/
	private RequestToken getRequestToken() throws TwitterException {
		// Fetched anew for each authorization (requestAccessToken clears it) and reused for both
		// the authorization URL and the access token exchange.
		if (requestToken == null) {
			requestToken = getTwitterInstance().getOAuthRequestToken(getCallbackURL());
		}
		return requestToken;
	}

	/**
	* フォロワーデータをリクエストする
	*/
	public void requestTwitterFollowerList() {
		LogUtil.d(TAG, "requestTwitterFollowerList");
		final List<InvitationData> list = new ArrayList<InvitationData>();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Stored followers are loaded first, so the API loop only adds IDs not already in
				// the list.
				TwitterDBUtil.loadAllData(list);
				getFollowersList(list);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				callback.onCompleteFollowersList(list);
				callback.onFinishProgress();
			}
		};
		task.execute();
		callback.onStartProgress();
	}

	/**
	* ログインしているアカウントのフォロワーリストを取得する
	* 
	* @param list
	*/
	public void getFollowersList(List<InvitationData> list) {
		LogUtil.d(TAG, "getFollowersList list.size():" + list.size());
		// 自分のユーザー情報が取得できない場合は何もしない
		if (getMyUserData() == null) {
			return;
		}
		PagableResponseList<User> tempList = null;
		// -1 is the starting cursor. A next cursor of 0 marks the last page and ends the loop.
		long tempCursor = -1;
		final long leastCursor = -1;
		// Resumes from the page saved by the previous run, or from -1 when nothing is saved.
		long cursor = PreferencesUtil.loadPreferences(PREF_KEY_TWITTER_FOLLOWERS_CURSOR, leastCursor);
		// DBに登録したデータを保存しておく
		List<InvitationData> dbInsertList = new ArrayList<InvitationData>();
		// 既にIDを保持しているかどうかを調べるために、IDだけをリストにしたものを取得する。
		List<Long> idList = getIDList(list);
		do {
			LogUtil.d(TAG, "getFollowersList tempCursor:" + tempCursor + " cursor:" + cursor);
			// カーソルが１つ前のカーソル位置と同じ場合は、すでに取得しすぎて同じデータが入っている状態なのでループを抜ける
			if (tempCursor != leastCursor && tempCursor == cursor) {
				break;
			}
			try {
				// Fetches at most 200 followers per page.
				tempList = getTwitterInstance().getFollowersList(getMyUserData().getId(), cursor, 200);
				for (User user : tempList) {
					InvitationData data = new InvitationData(user);
					// 既にIDを保持しているかどうかの判定
					if (idList.indexOf(data.getID()) == -1) {
						list.add(data);
						dbInsertList.add(data);
						idList.add(data.getID());
					}
				}
				// tempCursor holds the cursor of the last page fetched successfully.
				tempCursor = cursor;
				cursor = tempList.getNextCursor();
			} catch (TwitterException e) {
				e.getStatusCode();
				LogUtil.e(TAG, e.getMessage());
				// Any API error ends paging. Followers gathered so far are still stored and saved
				// as the cursor below.
				break;
			}
		} while (cursor != 0);
		// カーソルの位置を保存
		if (tempCursor != leastCursor) {
			PreferencesUtil.savePreferences(PREF_KEY_TWITTER_FOLLOWERS_CURSOR, tempCursor);
		}
		// DBに登録する
		LogUtil.d(TAG, "getFollowersList dbInsertList.size():" + dbInsertList.size());
		// Only new followers are inserted, so rows already in the database are not written again.
		if (dbInsertList.size() != 0) {
			TwitterDBUtil.insertFollowersRecord(dbInsertList);
		}
	}

	/**
	* IDをリストに取得する
	*/
	private List<Long> getIDList(List<InvitationData> list) {
		List<Long> tempList = new ArrayList<Long>();
		for (InvitationData data : list) {
			tempList.add(data.getID());
		}
		return tempList;
	}

	/**
	* 自分自身のTwitterUserクラスを取得する。
	* 
	* @return User
	*/
	private User getMyUserData() {
		// Cached after the first success. A failure is not cached, so the next call tries again.
		if (myUser == null) {
			try {
				myUser = getTwitterInstance().verifyCredentials();
			} catch (TwitterException e) {
				LogUtil.e(TAG, "getMyUserData " + e.getMessage());
				return null;
			}
		}
		LogUtil.d(TAG, "getMyUserData myUser:" + myUser);
		return myUser;
	}

	/**
	* エラーコードとエラーメッセージを送信する
	* 
	* @param errorCode
	*/
	private void sendErrorMessage(int errorCode) {
		// With no callback set, errors are dropped silently.
		if (callback != null) {
			callback.onFinishProgress();
			callback.onErrorTwitter(errorCode, getErrorMessage(errorCode));
		}
	}

	/**
	* エラーコードに対応する文字列を取得する
	* 
	* @param errorCode
	* @return String
	*/
	private String getErrorMessage(int errorCode) {
		String errorMessage;
		switch (errorCode) {
			case 1:
				errorMessage = "Please connect to the network";
				break;
			case 2:
				errorMessage = "Please synchronize the time";
				break;
			case 3:
				errorMessage = "We failed authentication";
				break;
			case 5:
				errorMessage = "It failed to send own message";
				break;
			case 6:
				errorMessage = "It failed to send direct message";
				break;
			default:
				errorMessage = "Unkown Error";
				break;
		}
		return errorMessage;
	}

	/**
	* メッセージを自分、自分のフォロワーに送信する
	* 
	* @param list
	* @param message
	*/
	public void sendMessage(final List<InvitationData> list, final String message) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				// A null or empty list posts a status update instead of sending direct messages.
				if (list == null || list.size() == 0) {
					return sendOwnMessage(message);
				}
				return sendDirectMessage(list, message);
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				// 0 means sent; otherwise the error code of the failed path.
				if (errorCode == 0) {
					callback.onCompleteSendMessage();
				} else {
					sendErrorMessage(errorCode);
				}
			}
		};
		task.execute();
	}

	/**
	* 自分にメッセージを送信する
	* 
	* @param message
	* @return int 成功時は0、失敗時はエラーコード
	*/
	private int sendOwnMessage(String message) {
		try {
			getTwitterInstance().updateStatus(message);
			return 0;
		} catch (TwitterException e) {
			return 5;
		}
	}

	/**
	* ダイレクトメッセージの送信
	* 
	* @param list
	* @param message
	* @return int 成功時は0、失敗時はエラーコード
	*/
	private int sendDirectMessage(List<InvitationData> list, String message) {
		// A failure for one recipient is printed and the loop moves on; any failure makes the
		// result error 6.
		int errorCode = 0;
		for (InvitationData data : list) {
			try {
				getTwitterInstance().sendDirectMessage(data.getID(), message);
			} catch (TwitterException e) {
				e.printStackTrace();
				errorCode = 6;
			}
		}
		return errorCode;
	}

	/**
	* TwitterManagerからコールする
	* 
	*/
	public interface TwitterManagerCallback {
		/**
		* フォロワーデータ取得完了後に呼ばれる
		* 
		* @param list
		*/
		public void onCompleteFollowersList(List<InvitationData> list);

		/**
		* 認証完了時に呼ばれる
		*/
		public void onCompleteAuthorize();

		/**
		* エラー発生時に呼ばれる
		*/
		public void onErrorTwitter(int error, String errorMessage);

		/**
		* 処理中(ネットワーク通信中など)にコールする
		*/
		public void onStartProgress();

		/**
		* 処理終了(同上)にコールする
		*/
		public void onFinishProgress();

		/**
		* 送信完了処理
		*/
		public void onCompleteSendMessage();
	}
}
