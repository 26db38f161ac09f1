/*
 * Bridges Unity calls to Google Play Games through one lazily built GoogleApiClient shared by all
 * static methods. Unity sets a listener object name, then calls signInGamecenter. A successful
 * connection sends the player ID, while a failed one may start one resolution flow, whose activity
 * result comes back through the registered PluginCallback and either reconnects or reports an
 * error. Achievement, leaderboard and score calls do nothing, or send an error, while the client
 * is not connected. Messages go to the listener under fixed handler names, with an error code and
 * its text joined by a delimiter.
 */
package jp.jalbevia.common.android.plugin.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;

import jp.jalbevia.common.android.plugin.BasePlugin;
import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.PreferencesUtil;

/**
 * Gamecenter連携のクラス
 */
public class GamecenterPlugin extends BasePlugin {

    private static final String TAG = GamecenterPlugin.class.getSimpleName();

    private static String sListenerGameObjectName;

    /**
     * Request code for the resolution activity. onIsActivityResult claims only results with this
     * code.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Used for the achievement and leaderboard screens. The plugin callback does not claim this
     * code, so their results are not handled here.
     */
    private static final int RC_UNUSED = 5001;

    /**
     * Google API Client object.
     */
    private static GoogleApiClient sGoogleApiClient;

    /**
     * 接続失敗の解決中かどうか
     */
    private static boolean sResolvingConnectionFailure = false;

    /**
     * Set by each sign-in request and cleared on its first connection failure, so a resolution is
     * offered at most once per request.
     */
    private static boolean sAutoStartSignInFlow = true;

    /**
     * Registered on the activity at most once by initPluginCallback.
     */
    private static PluginCallback sCallback;

    /**
     * Both listeners are built once and reused whenever the client is built.
     */
    private static GoogleApiClient.ConnectionCallbacks sConnectionCallbacks;
    private static GoogleApiClient.OnConnectionFailedListener sOnConnectionFailedListener;

    /**
     * Unity側のメッセージ受け取り先のオブジェクト名を セットする。
     *
     * @param gameObjectName
     *            オブジェクト名
     */
    public static void setGamecenterListenerGameObject(
            final String gameObjectName) {
        sListenerGameObjectName = gameObjectName;
        // Registers the sign-in result hook. Repeated calls keep the first callback.
        initPluginCallback();
    }

    /**
     * Gamecenterへのサインインをリクエストする。
     * <p/>
     * 接続に成功すると
     * {@link #sendSignInMessage(String)}で
     * プレイヤーIDをUnity側に送る。
     * 失敗した場合は
     * {@link com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener#onConnectionFailed(ConnectionResult)}
     * が呼ばれる。
     */
    public static void signInGamecenter() {
        // Re-arms the one automatic resolution attempt for this request before connecting. The
        // client is built here on first use.
        sAutoStartSignInFlow = true;
        getGamecenterApiClient().connect();
    }

    /**
     * Gamecenterからサインアウトする。
     */
    public static void signOutGamecenter() {
        if (isSignedIn()) {
            // The sign-out message is sent right after these calls, without waiting for the
            // sign-out result.
            Games.signOut(getGamecenterApiClient());

            if (getGamecenterApiClient().isConnected()) {
                getGamecenterApiClient().disconnect();
            }

            sendSignOutMessage();
        }
    }

    public static boolean isSignedIn() {
        // getGamecenterApiClient builds the client when it is absent, so even this check creates
        // the client as a side effect.
        return getGamecenterApiClient() != null
                && getGamecenterApiClient().isConnected();
    }

    public static String getGamecenterPlayerID() {
        if (isSignedIn()) {
            Player player = Games.Players
                    .getCurrentPlayer(getGamecenterApiClient());
            if (player != null) {
                return player.getPlayerId();
            }
        }
        // Empty when not connected or when there is no current player. onConnected sends this
        // value, so Unity may receive an empty ID.
        return "";
    }

    /**
     * 実績を解除する
     *
     * @param achievementID 実績識別ID
     */
    public static void unlockAchievement(String achievementID) {
        if (isSignedIn()) {
            // Unlike the show methods, unlock, increment and submitScore drop the call silently
            // when not signed in.
            Games.Achievements.unlock(getGamecenterApiClient(), achievementID);
        }
    }

    /**
     * 実績をインクリメントする
     *
     * @param achievementID 実績識別ID
     * @param unlockCount   加算回数
     */
    public static void incrementAchievement(String achievementID,
                                            int unlockCount) {
        if (isSignedIn()) {
            Games.Achievements.increment(getGamecenterApiClient(),
                    achievementID, unlockCount);
        }
    }

    /**
     * 実績画面を表示する
     */
    public static void showAchivements() {
        if (isSignedIn()) {
            // Launched with RC_UNUSED, so whatever this screen returns is not passed to the plugin
            // callback.
            getActivity().startActivityForResult(
                    Games.Achievements.getAchievementsIntent(getGamecenterApiClient()),
                    RC_UNUSED);
        } else {
            // Error 1001 marks the achievements screen; showLeaderBoards uses 1002 for the same
            // case.
            sendErrorMessage(1001, "You mast request show achivements after sign-in.");
        }
    }

    /**
     * スコアを登録する
     *
     * @param leaderboardID リーダーボード識別ID
     * @param score         登録するスコア
     */
    public static void submitScore(String leaderboardID, long score) {
        if (isSignedIn()) {
            Games.Leaderboards.submitScore(getGamecenterApiClient(),
                    leaderboardID, score);
        }
    }

    /**
     * リーダーボードを表示する
     */
    public static void showLeaderBoards() {
        if (isSignedIn()) {
            getActivity().startActivityForResult(
                    Games.Leaderboards
                            .getAllLeaderboardsIntent(getGamecenterApiClient()),
                    RC_UNUSED);
        } else {
            sendErrorMessage(1002, "You mast request show leaderboards after sign-in.");
            // Unlike the achievements screen, this also shows the user a dialog besides sending
            // the error message. The dialog is made on the UI thread, whichever thread Unity
            // calls from.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    BaseGameUtils
                            .makeSimpleDialog(getActivity(),
                                    "リーダーボードを表示するにはログインしてください。")
                            .show();
                }
            });
        }
    }

    /**
     * 招待IDを取得する
     */
    public static String getInvitationData() {
        // Returns an empty string when nothing is stored under the key.
        return PreferencesUtil.loadPreferences(
                GamecenterPlugin.INVITATION_DATA_KEY, "");
    }

    private static void initPluginCallback() {
        if (sCallback == null) {
            sCallback = new PluginCallback() {
                @Override
                public int onGetPluginCode() {
                    // Returns 2 as this plugin's code to the activity.
                    return 2;
                }

                @Override
                public boolean onIsActivityResult(int requestCode, int resultCode,
                                                  Intent data) {
                    return requestCode == RC_SIGN_IN;
                }

                @Override
                public void onActivityResult(int requestCode, int resultCode,
                                             Intent data) {
                    // Clears the in-progress flag before handling the result, so a later failure
                    // is no longer ignored as in progress. sAutoStartSignInFlow is already false,
                    // though, so that failure returns silently unless signInGamecenter runs again.
                    sResolvingConnectionFailure = false;
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            // Reconnects after the user resolves the problem; onConnected or
                            // onConnectionFailed follows.
                            getGamecenterApiClient().connect();
                            break;
                        case Activity.RESULT_CANCELED:
                            sendErrorMessage(1003, "User canceled.");
                            break;
                        default:
                            // Any result code other than OK or CANCELED is reported as the general
                            // sign-in error 1000.
                            sendErrorMessage(1000, "There was an issue with sign in.  Please try again later.");
                            break;
                    }
                }

                @Override
                public boolean onIsNewIntent(Intent intent) {
                    return false;
                }

                @Override
                public void onNewIntent(Intent intent) {

                }
            };
            getActivity().setPluginCallback(sCallback);
        }
    }


    private static GoogleApiClient getGamecenterApiClient() {
        if (sGoogleApiClient == null) {
            initGoogleApiClient();
        }
        return sGoogleApiClient;
    }

    private static void initGoogleApiClient() {
        if (sGoogleApiClient == null) {

            if (sConnectionCallbacks == null) {
                initConnectionCallbacks();
            }

            if (sOnConnectionFailedListener == null) {
                initOnConnectionFailedListener();
            }

            // Both listeners are attached before build, so connection results reach the callbacks
            // above. The Plus and Games APIs are added with their scopes.
            sGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    //connectionListenerの登録をしておく
                    .addConnectionCallbacks(
                            sConnectionCallbacks
                    )
                            // 失敗のときのリスナーに登録もする。
                    .addOnConnectionFailedListener(
                            sOnConnectionFailedListener
                    )
                    .addApi(
                            Plus.API
                    )
                    .addScope(
                            Plus.SCOPE_PLUS_LOGIN
                    )
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();

        }

    }

    private static void initConnectionCallbacks() {
        sConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int i) {
                LogUtil.d(TAG, "onConnectionSuspended",
                        "index:" + i);
                // The client already exists here, so initGoogleApiClient does nothing and the same
                // client reconnects.
                initGoogleApiClient();
                sGoogleApiClient.connect();
            }

            @Override
            public void onConnected(Bundle bundle) {
                LogUtil.d(TAG, "onConnected",
                        "bundle:" + bundle);
                // Every successful connection, including one after a suspension, sends the player
                // ID again.
                sendSignInMessage(getGamecenterPlayerID());
            }
        };
    }

    private static void initOnConnectionFailedListener() {
        sOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                LogUtil.e(TAG, "onConnectionFailed",
                        "connectionResult:" + connectionResult,
                        "sResolvingConnectionFailure:" + sResolvingConnectionFailure);
                // 自動での解決の試行は1回だけ行う
                if (!sResolvingConnectionFailure) {
                    // Once this request's automatic attempt is used up, later failures return
                    // without sending any error to Unity.
                    if (!sAutoStartSignInFlow) {
                        return;
                    }
                    sAutoStartSignInFlow = false;
                    sResolvingConnectionFailure = true;
                    // Trace: on the first failure after signInGamecenter, the auto flag is true,
                    // so it is cleared, the resolving flag is set and a resolution starts. A
                    // second failure before the activity result sees the resolving flag and is
                    // ignored. After onActivityResult clears the resolving flag, a further failure
                    // sees the auto flag false and returns. resolveConnectionFailure returning
                    // false means no resolution started, so the resolving flag is reset and error
                    // 1000 is sent.
                    if (!BaseGameUtils.resolveConnectionFailure(getActivity(),
                            sGoogleApiClient, connectionResult, RC_SIGN_IN,
                            "サインインに関する問題がありました。後でもう一度試してください。")) {
                        sResolvingConnectionFailure = false;
                        sendErrorMessage(1000, "There was an issue with sign in.  Please try again later.");
                    }
                }
            }
        };
    }

//    ****************************************************************
//    utill
//    ****************************************************************

    private static void sendSignInMessage(String playerID) {
        sendGamecenterMessage(Code.ON_SIGN_IN, playerID);
    }

    private static void sendSignOutMessage() {
        sendGamecenterMessage(Code.ON_SIGN_OUT, "sign out");
    }

    private static void sendErrorMessage(int code, String message) {
        // For example, code 1003 with "User canceled." gives "1003##TF##User canceled.".
        sendGamecenterMessage(Code.ON_ERROR_GAMECENTER, code + Code.DELIMITER_MESSAGE + message);
    }

    private static void sendGamecenterMessage(String handle, String message) {
        // Every message goes to the object set by setGamecenterListenerGameObject, and the target
        // is null before that call.
        sendMessage(sListenerGameObjectName, handle, message);
    }

    private static class Code {

        //--------------------------------------------------------------------
        // メソッド呼び出しの定数
        //--------------------------------------------------------------------
        /**
         * サインインしたときのメソッド
         */
        private static final String ON_SIGN_IN = "OnSignIn";
        /**
         * サインアウトのときのメソッド
         */
        private static final String ON_SIGN_OUT = "OnSignOut";
        /**
         * エラーの時のメソッド
         */
        private static final String ON_ERROR_GAMECENTER = "OnErrorGamecenter";

        private static final String DELIMITER_MESSAGE = "##TF##";
    }

    /**
     * Preferences key read by getInvitationData.
     */
    private final static String INVITATION_DATA_KEY = "invitaionDataKey";

}
