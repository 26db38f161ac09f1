/*
 * Holds one process-wide login record: the terminal ID, the user token, and the Twitter, Facebook
 * and OPENREC.tv link flags. Each load starts from the values saved in preferences. It then
 * registers the terminal with the server and takes whatever the JSON reply overrides. The result
 * is written back to preferences only when every field parsed. getInstance builds the single
 * instance once, getInstanceAndLoad also refreshes an existing one, and clearInstance drops it so
 * the next call loads again; all three hold sLock while doing so.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * ログインユーザ情報を保持するクラスです.<br>
 */
public class LoginUserInfo {

    private static final String TAG = LoginUserInfo.class.getName();

    /**
     * Shared singleton, read and replaced only while holding sLock.
     */
    private static LoginUserInfo instance;

    private static final Object sLock = new Object();

    private String mUuid;
    private String mUserToken;
    private boolean mIsAuthTwitter;
    private boolean mIsAuthFacebook;
    private boolean mOpenrecConnectStatus;

    private LoginUserInfo(Context context) throws ServerOpenrecUtils.NetworkException {
        load(context);
    }

    /**
     * Preference values are read first so that a reply lacking terminal_id or user_token still
     * leaves usable IDs. On failure the three flags are reset, except for a cleared-account
     * NetworkException, and the error is rethrown. A failed first construction therefore leaves
     * instance null.
     */
    private void load(Context context) throws ServerOpenrecUtils.NetworkException {
        mUuid = PreferencesUtils.getUuid(context);
        mUserToken = PreferencesUtils.getUserToken(context);
        try {
        	JSONObject jsonObject = ServerOpenrecUtils.registerUser(context, mUuid);

        	try {
	            // getString throws when the key is missing; that is logged and the preference
	            // value is kept.
	            String uuid = jsonObject.getString("terminal_id");
	            if (uuid != null) {
                    mUuid = uuid;
                }
	        } catch (Exception e) {
	            LogUtils.LOGE(TAG, e);
	        }

        	try {
                String token = jsonObject.getString("user_token");
                if (token != null) {
                    mUserToken = token;
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }

            // Unlike the IDs, a missing or non-boolean status key aborts the load through the
            // outer catch, so preferences are not updated.
            mIsAuthTwitter = jsonObject.getBoolean("twitter_login_status");
            mIsAuthFacebook = jsonObject.getBoolean("facebook_login_status");
            mOpenrecConnectStatus = jsonObject.getBoolean("openrec_connect_status");

            PreferencesUtils.setUserInfo(context, mUuid, mUserToken, mOpenrecConnectStatus);
            PreferencesUtils.setSharedOpenrecTv(context, mOpenrecConnectStatus);
        } catch (ServerOpenrecUtils.NetworkException nw) {
            if (nw.openrecStatus != ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                setFailData();
            }
            throw nw;
        } catch (Exception e) {
        	setFailData();
        	throw new ServerOpenrecUtils.NetworkException(420,
        			0, e.getMessage(), e);
        }
    }

    private void setFailData() {
        mIsAuthTwitter = false;
        mIsAuthFacebook = false;
        mOpenrecConnectStatus = false;
    }

    /**
     * ログインユーザ情報を取得します.<br>
     * 未生成の場合は指定したContextを使って生成します.<br>
     * 生成処理はロックを取って行うため、他Threadから呼び出しても安全です.<br>
     * @param context アプリケーションのContextです.<br>
     * @return ログインユーザ情報
     * @throws ServerOpenrecUtils.NetworkException 
     */
    public static LoginUserInfo getInstance(Context context) throws ServerOpenrecUtils.NetworkException {
        synchronized (sLock) {
            if (instance == null) {
                instance = new LoginUserInfo(context);
            }
            return instance;
        }
    }

    /**
     * ログインユーザ情報を取得し直します
     */
    public static LoginUserInfo getInstanceAndLoad(Context context) throws ServerOpenrecUtils.NetworkException {
        synchronized (sLock) {
            if (instance == null) {
                instance = new LoginUserInfo(context);
            } else {
                // Reusing the object keeps references already held by callers valid. If this load
                // fails, the instance stays in place with the flags as load left them.
                instance.load(context);
            }
            return instance;
        }
    }

    public static void clearInstance() {
        synchronized (sLock) {
            instance = null;
        }
    }

    /**
     * ログイン端末のIDを取得します.<br>
     * @return ログイン端末のID
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * ログインに紐づいたトークンを取得します.<br>
     * @return ログインユーザのトークン
     */
    public String getUserToken() {
        return mUserToken;
    }

    /**
     * Twitterで認証済みであるかどうかを取得します.<br>
     * @return true:認証済み、false:未認証
     */
    public boolean isAuthTwitter() {
        return mIsAuthTwitter;
    }

    /**
     * Changes only the in-memory flag; neither preferences nor the server are touched, and the
     * next load overwrites it.
     */
    public void setAuthTwitter(boolean isAuth) {
        mIsAuthTwitter = isAuth;
    }

    /**
     * Facebookで認証済みであるかどうかを取得します.<br>
     * @return true:認証済み、false:未認証
     */
    public boolean isAuthFacebook() {
        return mIsAuthFacebook;
    }

    /**
     * OpenrecTvと連携済みであるかどうかを取得します.<br>
     * @return true:連携済み、false:未連携
     */
    public boolean isOpenrecConnectStatus() {
        return mOpenrecConnectStatus;
    }

    public void setAuthFacebook(boolean isAuth) {
        mIsAuthFacebook = isAuth;
    }

}
