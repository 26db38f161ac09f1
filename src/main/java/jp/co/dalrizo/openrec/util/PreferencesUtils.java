/*
 * Keeps the SDK's saved settings in Android SharedPreferences, across three files. One holds the
 * signed-in user's ids and tokens plus a connected flag. A second holds everything else:
 * terms-agreement flags, share flags, recording paths, the YouTube account name, Niconico tokens,
 * app key and player profile. A third holds only the recording type. Nearly every public static
 * method takes LOCK, fetches the lazily created singleton and calls a package-private instance
 * method of the same name, which reads a value with a default or writes through an Editor
 * committed with apply(). The recording-type methods go straight to their own file, without the
 * lock or the singleton. User ids and tokens live in a public slot and a private slot plus common
 * keys that mirror the slot written last, and mIsPrivateUser picks the slot.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.dalrizo.openrec.entity.EditVideoData;

/**
 * SDK内でのデータ保存用ヘルパクラス
 *
 */
public class PreferencesUtils {

    /** User Info 情報を格納するプリファレンスのタイプ */
    static final String PREFS_TYPE_USER_INFO = "jp.co.dalrizo.openrec_android.userinfo";
    /** 汎用 情報を格納するプリファレンスのタイプ */
    static final String PREFS_TYPE_OPENREC_INFO = "db_openrec";
    /** ユーザー ID */
    static final String PROPERTY_UUID = "uuid";
    /** Public ユーザー ID */
    static final String PROPERTY_UUID_PUBLIC = "uuid_public";
    /** Private ユーザー ID */
    static final String PROPERTY_UUID_PRIVATE = "uuid_private";
    /** ユーザートークン */
    static final String PROPERTY_USER_TOKEN = "user_token";
    /** ユーザートークン */
    static final String PROPERTY_USER_TOKEN_PUBLIC = "user_token_public";
    /** ユーザートークン */
    static final String PROPERTY_USER_TOKEN_PRIVATE = "user_token_private";
    /** openrec 連携済フラグ */
    static final String PROPERTY_CONNECTED_OPENREC = "connected_openrec";
    /** User-Agent */
    static final String PROPERTY_USER_AGENT = "user_agent";
    /** AppKey */
    static final String PROPERTY_APP_KEY = "openrec_app_key";

    /** 録画タイプ */
    static final String PROPERTY_MOVIE_EDIT_PLAYING_REC_TYPE = "movie_edit_playing_rec_type";
    /** 表情出し位置 */
    static final String PROPERTY_COMPOSITE_MODE = "composite_mode";
    /** 録画モード */
    static final String PROPERTY_REC_MODE = "rec_mode";

    /** タイムスタンプ */
    static final String PROPERTY_RECORD_START_TIME = "openrec_record_start_time";
    /** 録画パス */
    static final String PROPERTY_RECORD_PATH = "openrec_record_path";

    /** アカウント名（Youtube）*/
    static final String PROPERTY_ACCOUNT_NAME = "accountName";

    /** 利用規約確認フラグ */
    static final String PROPERTY_AGREEMENT = "agreement";
    /** 利用規約確認フラグ（Nico）*/
    static final String PROPERTY_NICO_AGREEMENT = "nico_agreement";

    /** シェアするか(openrec.tv)*/
    static final String PROPERTY_SHARE_WITH_OPENRECTV = "share_with_openrectv";
    /** シェアするか(twitter)*/
    static final String PROPERTY_SHARE_WITH_TWITTER = "share_with_twitter";
    /** シェアするか(facebook)*/
    static final String PROPERTY_SHARE_WITH_FACEBOOK = "share_with_facebook";
    /** シェアするか(Nicovideo)*/
    static final String PROPERTY_SHARE_WITH_NICONICO = "share_with_niconico";
    /** シェアするか(Youtube)*/
    static final String PROPERTY_SHARE_WITH_YOUTUBE = "share_with_youtube";

    /** openrec.tv 利用設定フラグ */
    static final String PROPERTY_VISIBLE_WITH_OPENRECTV = "visible_with_openrectv";

    /**
     * Not a preference key but the URL query parameter name that setNicoAuthCode reads the
     * authorization code from.
     */
    static final String NICO_AUTHORIZATION_CODE_PARAM_KEY = "code";
    /**
     * The three Niconico keys below live in the general data file and are always removed together
     * by clearNicoNicoData.
     */
    static final String PROPERTY_NICONICO_AUTHORIZATIONCODE = "niconico_authorizationcode";
    static final String PROPERTY_NICONICO_ACCESSTOKEN = "niconico_accesstoken";
    static final String PROPERTY_NICONICO_REFRESHTOKEN = "niconico_refreshtoken";

    // - User
    /** プレイヤーID */
    static final String PROPERTY_PLAYER_ID = "player_id";
    /** ニックネーム */
    static final String PROPERTY_NICKNAME = "nickname";
    /** レベル */
    static final String PROPERTY_LEVEL = "level";

    /**
     * Both playing-movie path keys are stored in the general data file and are removed as a pair
     * by clearMoviePath.
     */
    static final String PROPERTY_OPENREC_PLAYING_FACECAM_MOVIE_PATH = "openrec_playing_facecam_movie_path";
    static final String PROPERTY_OPENREC_PLAYING_VOICE_MOVIE_PATH = "openrec_playing_voice_movie_path";

    /**
     * User-info file: common uuid and token, public and private slot copies of both, and the
     * connected flag. Opened once in the constructor.
     */
    SharedPreferences mUserInfoPreferences;
    /**
     * General data file, used for every value outside the user-info and recording-type keys,
     * including the EditVideoData fields written by that class.
     */
    SharedPreferences mOpenrecDataPreferences;
    /**
     * Guards singleton creation and every instance call made by the static wrappers. getInstance
     * has no locking of its own; every call to it in this class sits inside synchronized(LOCK).
     */
    static final Object LOCK = new Object();
    /**
     * Created on the first wrapper call from the Context passed then; later Contexts are ignored
     * for the life of the process.
     */
    static PreferencesUtils instance = null;

    /** プライベートユーザか否かのフラグ */
    boolean mIsPrivateUser;

    /**
     * ユーザーIDの取得
     *
     * @param ctx
     * @return ユーザーID
     */
    public static String getUuid(Context ctx) {
        // Like the other wrappers, the read runs under LOCK so it cannot interleave with a write
        // made through another wrapper. apply() still commits to disk asynchronously after the
        // lock is released.
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Returns the common uuid, the copy of whichever slot was last written, or null if
            // none is stored.
            return util.getUuid();
        }
    }

    /**
     * ユーザートークンの取得
     *
     * @param ctx
     * @return ユーザートークン
     */
    public static String getUserToken(Context ctx) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Returns the common token; null when absent or after clearUserInfo.
            return util.getUserToken();
        }
    }

    /**
     * ユーザー情報保存
     *
     * @param ctx
     * @param uuid
     * @param userToken
     */
    public static void setUserInfo(Context ctx, String uuid, String userToken, boolean isConnected) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Writes into the slot chosen by the current mIsPrivateUser. An empty uuid or token
            // removes that slot and the common keys rather than storing an empty value.
            util.setUserInfo(uuid, userToken);
            // The flag is only ever raised here. Passing false leaves an earlier true in place, so
            // clearUserInfo is the only way to reset it.
            util.setConnectedOpenrec(isConnected);
        }
    }

    public static void refreshToken(Context ctx, boolean isPrivate){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Makes the chosen slot the active account by copying it into the common keys. If that
            // slot is empty, the common keys are removed as well.
            util.refreshToken(isPrivate);
        }
    }

    /**
     * ユーザー情報消去
     *
     * @param ctx
     */
    public static void clearUserInfo(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Removes the current slot, the common keys and the connected flag, plus both
            // agreement flags in the other file. The other slot survives, and mIsPrivateUser is
            // unchanged.
            util.clearUserInfo();
        }
    }

    /**
     * OpenREC 連携済みのフラグ取得
     *
     * @param ctx
     */
    public static boolean isConnectedOpenrec(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.isConnectedOpenrec();
        }
    }

    /**
     * Openrec利用規約同意フラグ取得
     *
     * @param ctx
     * @return
     */
    public static boolean isAgreementOpenrec(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Reads from the general data file, defaulting to false until setAgreementOpenrec
            // stores a value.
            return util.isAgreementOpenrec();
        }
    }

    /**
     * ニコ動利用規約同意フラグ取得
     *
     * @param ctx
     * @return
     */
    public static boolean isAgreementNico(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.isAgreementNico();
        }
    }

    /**
     * Openrec利用規約同意フラグ保存
     *
     * @param ctx
     * @param agreement
     */
    public static void setAgreementOpenrec(Context ctx, boolean agreement){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Stores the flag as given; clearUserInfo removes it again.
            util.setAgreementOpenrec(agreement);
        }
    }

    /**
     * ニコ動利用規約同意フラグ保存
     *
     * @param ctx
     * @param agreement
     */
    public static void setAgreementNico(Context ctx, boolean agreement){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setAgreementNico(agreement);
        }
    }

    /**
     * Twitterへのシェア設定取得
     *
     * @param ctx
     * @return true シェアする false シェアしない
     */
    public static boolean isSharedTwitter(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Share flags default to false when unset, except the OpenREC.tv flag, which defaults
            // to true.
            return util.isSharedTwitter();
        }
    }

    /**
     * Facebookへのシェア設定取得
     *
     * @param ctx
     * @return true シェアする false シェアしない
     */
    public static boolean isSharedFacebook(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.isSharedFacebook();
        }
    }

    /**
     * Nicovideoへのシェア設定取得
     *
     * @param ctx
     * @return true シェアする false シェアしない
     */
    public static boolean isSharedNico(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.isSharedNico();
        }
    }

    /**
     * Youtubeへのシェア設定取得
     *
     * @param ctx
     * @return true シェアする false シェアしない
     */
    public static boolean isSharedYoutube(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.isSharedYoutube();
        }
    }

    /**
     * OpenREC.tvへのシェア設定取得
     *
     * @param ctx
     * @return true シェアする false シェアしない
     */
    public static boolean isSharedOpenrecTv(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Returns true until a false value has been stored, and returns to true after
            // clearSharedSettings removes the key.
            return util.isSharedOpenrecTv();
        }
    }

    /**
     * Twitterへのシェア設定保存
     *
     * @param ctx
     * @param isShared
     */
    public static void setSharedTwitter(Context ctx, boolean isShared){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setSharedTwitter(isShared);
        }
    }

    /**
     * Facebookへのシェア設定保存
     *
     * @param ctx
     * @param isShared
     */
    public static void setSharedFacebook(Context ctx, boolean isShared){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setSharedFacebook(isShared);
        }
    }

    /**
     * Nicovideoへのシェア設定保存
     *
     * @param ctx
     * @param isShared
     */
    public static void setSharedNico(Context ctx, boolean isShared){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setSharedNico(isShared);
        }
    }

    /**
     * Youtubeへのシェア設定保存
     *
     * @param ctx
     * @param isShared
     */
    public static void setSharedYoutube(Context ctx, boolean isShared){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setSharedYoutube(isShared);
        }
    }

    /**
     * OpenREC.tvへのシェア設定保存
     *
     * @param ctx
     * @param isShared
     */
    public static void setSharedOpenrecTv(Context ctx, boolean isShared){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setSharedOpenrecTv(isShared);
        }
    }

    /**
     * OpenREC.tvの利用設定取得
     *
     * @param ctx
     * @return
     */
    public static boolean isEnabledOpenrecTv(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Defaults to false, so a fresh install or a call to clearSharedSettings reports it as
            // disabled.
            return util.isEnabledOpenrecTv();
        }
    }

    /**
     * OpenREC.tvの利用設定保存
     *
     * @param ctx
     * @param isEnabled
     */
    public static void setEnabledOpenrecTv(Context ctx, boolean isEnabled){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setEnabledOpenrecTv(isEnabled);
        }
    }

    /**
     * シェア設定のクリア
     *
     * @param ctx
     */
    public static void clearSharedSettings(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Besides every share flag, this also drops the enabled flag, the YouTube account name
            // and all Niconico tokens in a single commit.
            util.clearSharedSettings();
        }
    }

    /**
     * Youtubeのシェア設定クリア
     *
     * @param ctx
     */
    public static void clearSharedYoutube(Context ctx) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Removes only the YouTube share flag and account name; the other share flags stay.
            util.clearSharedYoutube();
        }
    }

    /**
     * Nicoのシェア設定クリア
     *
     * @param ctx
     */
    public static void clearSharedNico(Context ctx) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Removes the Niconico share flag together with the authorization code and both
            // Niconico tokens.
            util.clearSharedNico();
        }
    }

    /**
     * User-Agent取得
     *
     * @param ctx
     * @return
     */
    public static String getUserAgent(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Returns null until setUserAgent stores a value.
            return util.getUserAgent();
        }
    }

    /**
     * User-Agent保存
     *
     * @param ctx
     * @param userAgent
     */
    public static void setUserAgent(Context ctx, String userAgent){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setUserAgent(userAgent);
        }
    }

    /**
     * ビデオパス取得
     *
     * @param ctx
     * @return
     */
    public static String getVideoPath(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Reads the recording path key from the general data file, returning null when no
            // value is stored.
            return util.getVideoPath();
        }
    }

    /**
     * タイムスタンプ取得
     *
     * @param ctx
     * @return
     */
    public static String getTimestamp(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Returns the stored start time as a string, or null; deleteTimestamp removes it.
            return util.getTimestamp();
        }
    }

    /**
     * タイムスタンプ削除
     *
     * @param ctx
     */
    public static void deleteTimestamp(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.deleteTimestamp();
        }
    }

    /**
     * 録画設定保存
     *
     * @param ctx
     * @param recType
     */
    public static void setPlayingRecType(Context ctx, int recType) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setPlayingRecType(recType);
        }
    }

    /**
     * 録画設定取得
     *
     * @param ctx
     * @return
     */
    public static int getPlayingRecType(Context ctx) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Returns 0 when no recording type has been stored under the movie-edit key.
            return util.getPlayingRecType();
        }
    }

    /**
     * 表情出し位置取得
     *
     * @param ctx
     * @param valueDefault
     * @return
     */
    public static int getCompositeMode(Context ctx, int valueDefault){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // The caller's valueDefault is returned as-is when no composite mode is stored, for
            // example 2 gives back 2 on a fresh install.
            return util.getCompositeMode(valueDefault);
        }
    }

    /**
     * 録画モード取得
     *
     * @param ctx
     * @return
     */
    public static int getRecMode(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Defaults to 0 when no mode is stored in the general data file.
            return util.getRecMode();
        }
    }

    /**
     * 表情パス取得
     *
     * @param ctx
     * @return
     */
    public static String getPlayingFacecamMoviePath(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.getPlayingFacecamMoviePath();
        }
    }

    /**
     * 表情パス保存
     *
     * @param ctx
     * @param path
     */
    public static void setPlayingFacecamMoviePath(Context ctx, String path) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // A null path given to putString ends with the key removed, the same effect as
            // clearMoviePath has for this one key.
            util.setPlayingFacecamMoviePath(path);
        }
    }

    /**
     * 音声パス取得
     *
     * @param ctx
     * @return
     */
    public static String getPlayingVoicePath(Context ctx) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.getPlayingVoicePath();
        }
    }

    /**
     * 音声パス保存
     *
     * @param ctx
     * @param path
     */
    public static void setPlayingVoicePath(Context ctx, String path) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setPlayingVoicePath(path);
        }
    }

    /**
     * ムービーパスのクリア
     *
     * @param ctx
     */
    public static void clearMoviePath(Context ctx) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.clearMoviePath();
        }
    }

    /**
     * Youtube アカウント取得
     *
     * @param ctx
     * @return
     */
    public static String getYoutubeAccount(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Returns null when no account name is stored or after clearSharedSettings or
            // clearSharedYoutube.
            return util.getYoutubeAccount();
        }
    }

    /**
     * Youtube アカウント保存
     *
     * @param ctx
     * @param accountName
     */
    public static void setYoutubeAccount(Context ctx, String accountName) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setYoutubeAccount(accountName);
        }
    }

    /**
     * ニコニコ動画 認証コード取得
     *
     * @param ctx
     * @return
     */
    public static String getNicoAuthCode(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.getNicoAuthCode();
        }
    }

    /**
     * ニコニコ動画 認証コード保存
     *
     * @param ctx
     * @param url 認証コードをクエリに含むURL
     */
    public static void setNicoAuthCode(Context ctx, String url) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Takes the full redirect URL, not the bare code; the instance method pulls the code
            // out of its query string.
            util.setNicoAuthCode(url);
        }
    }

    /**
     * ニコニコ動画 アクセストークン取得
     *
     * @param ctx
     * @return
     */
    public static String getNicoAccessToken(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.getNicoAccessToken();
        }
    }

    /**
     * ニコニコ動画トークンの保存処理
     *
     * @param ctx
     * @param accessToken
     * @param refreshToken
     */
    public static void setNicoToken(Context ctx, String accessToken, String refreshToken){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Stores both tokens in one commit, so isEnableNicoToken sees either both new values
            // or the old ones.
            util.setNicoToken(accessToken, refreshToken);
        }
    }

    /**
     * ニコニコ動画用のデータをクリア
     *
     * @param ctx
     */
    public static void clearNicoNicoPrefs(Context ctx) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Removes the authorization code and both tokens but leaves the Niconico share flag as
            // it was.
            util.clearNicoNicoPrefs();
        }
    }

    /**
     * ニコニコ動画用のトークンが有効か否かを取得
     *
     * @param ctx
     */
    public static boolean isEnableNicoToken(Context ctx) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // True only when both access and refresh tokens are non-empty; see the instance method
            // for traced cases.
            return util.isEnableNicoToken();
        }
    }

    /**
     * EditVideoActivityの設定を保存
     *
     * @param ctx
     * @param editVideoData
     */
    public static void saveEditVideoData(Context ctx, EditVideoData editVideoData){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // EditVideoData itself decides which keys it writes into the general data file; this
            // method only supplies the editor and commits it.
            util.saveEditVideoData(editVideoData);
        }
    }

    /**
     * EditVideoActivityの設定を読み込み
     *
     * @param ctx
     * @param editVideoData
     * @return
     */
    public static boolean loadEditVideoData(Context ctx, EditVideoData editVideoData){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Returns whatever EditVideoData.load reports, read straight from the general data
            // file.
            return util.loadEditVideoData(editVideoData);
        }
    }

    /**
     * EditVideoActivityの設定をクリア
     *
     * @param ctx
     */
    public static void clearEditVideoData(Context ctx){
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            // Uses the static EditVideoData.clear, so no instance is needed to remove its keys.
            util.clearEditVideoData();
        }
    }

    /**
     * Kept in its own file and read through the application Context, without LOCK or the
     * singleton. Returns -1 when no type has been stored.
     */
    public static int getRecordingType(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_TYPE_REC_DIALOG, Context.MODE_PRIVATE);
        return sp.getInt(PROPERTY_RECORDING_TYPE, -1);
    }

    /**
     * Removes the key so getRecordingType falls back to -1.
     */
    public static void clearRecordingType(Context context) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_TYPE_REC_DIALOG, Context.MODE_PRIVATE).edit();
        editor.remove(PROPERTY_RECORDING_TYPE);
        editor.apply();
    }

    /**
     * Stores the value in the recording-type file; apply() commits asynchronously, but
     * getRecordingType sees it at once because SharedPreferences updates its in-memory copy first.
     */
    public static void setRecordingType(Context context, int recordingType) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_TYPE_REC_DIALOG, Context.MODE_PRIVATE).edit();
        editor.putInt(PROPERTY_RECORDING_TYPE, recordingType);
        editor.apply();
    }

    /**
     * Declared after its first use, which Java allows for static final fields; these names belong
     * to the third preferences file only.
     */
    static final String PREFS_TYPE_REC_DIALOG = "jp.co.dalrizo.openrec_android.rec_dialog";
    static final String PROPERTY_RECORDING_TYPE = "recording_type";

    /**
     * Lazy creation has no check of its own against concurrent calls; the wrappers make it
     * single-threaded by calling it only while holding LOCK.
     */
    private static PreferencesUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesUtils(context);
        }
        return instance;
    }

    // プライベート・コンストラクタ
    private PreferencesUtils(Context context) {
        // Opens both files from the Context passed on the first call; SharedPreferences caches
        // them, so repeated opens would return the same objects.
        mUserInfoPreferences = context.getSharedPreferences(PREFS_TYPE_USER_INFO, Context.MODE_PRIVATE);
        mOpenrecDataPreferences = context.getSharedPreferences(PREFS_TYPE_OPENREC_INFO, Context.MODE_PRIVATE);
        // Needs both files already assigned, since isPrivateUser reads the user-info file through
        // getUuid.
        mIsPrivateUser = isPrivateUser();
    }

    /**
     * Uuid と PrivateUuid が一致したらtrueを返す
     *
     * @return
     */
    boolean isPrivateUser(){
        // Infers the account type from stored data, so it survives a restart without a flag of its
        // own. Example: common "u1" and private "u1" give true; common "u1" with private "u2" or
        // null give false.
        boolean isPrivate = false;
        String uuid = getUuid();
        String privateUuid = getUuid(true);
        // The emptiness check keeps a missing common uuid from counting as private, even when the
        // private slot is also missing.
        if(!TextUtils.isEmpty(uuid) && uuid.equals(privateUuid)){
            isPrivate = true;
        }
        return isPrivate;
    }

    /**
     * ユーザーIDの取得
     *
     * @return
     */
    String getUuid(){
        // Reads the common uuid that setUserInfo mirrors from the active slot; null when absent.
        return mUserInfoPreferences.getString(PROPERTY_UUID, null);
    }

    /**
     * ユーザートークンの取得
     *
     * @return
     */
    String getUserToken(){
        return mUserInfoPreferences.getString(PROPERTY_USER_TOKEN, null);
    }

    /**
     * 個別アカウントのIDを取得
     *
     * @param isPrivate true:プライベートユーザ false:パブリックユーザ
     * @return
     */
    String getUuid(boolean isPrivate){
        // Picks the private or public slot key by the flag; either returns null when that slot was
        // never written or was cleared.
        return isPrivate ?
                mUserInfoPreferences.getString(PROPERTY_UUID_PRIVATE, null)
                : mUserInfoPreferences.getString(PROPERTY_UUID_PUBLIC, null);
    }

    /**
     * 個別アカウントのトークンを取得
     *
     * @param isPrivate true:プライベートユーザ false:パブリックユーザ
     * @return
     */
    String getUserToken(boolean isPrivate){
        // Same slot choice as getUuid(boolean), applied to the token keys.
        return isPrivate ?
                mUserInfoPreferences.getString(PROPERTY_USER_TOKEN_PRIVATE, null)
                : mUserInfoPreferences.getString(PROPERTY_USER_TOKEN_PUBLIC, null);
    }

    /**
     * 個別アカウントにユーザ情報を登録
     *
     * @param isPrivate true:プライベートユーザ false:パブリックユーザ
     * @param uuid
     * @param userToken
     */
    void setUserInfo(boolean isPrivate, String uuid, String userToken){
        // Updated before writing so later two-argument setUserInfo and clearUserInfo calls act on
        // this slot, even when the write below ends up removing keys.
        mIsPrivateUser = isPrivate;
        SharedPreferences.Editor editor = mUserInfoPreferences.edit();
        // Either value empty or null counts as a logout for this slot. Example: isPrivate false,
        // uuid "u1", token "" removes the public pair and the common pair, leaving the private
        // pair untouched.
        if( TextUtils.isEmpty(uuid) || TextUtils.isEmpty(userToken) ){
            if(!isPrivate){
                editor.remove(PROPERTY_UUID_PUBLIC);
                editor.remove(PROPERTY_USER_TOKEN_PUBLIC);
            }else{
                editor.remove(PROPERTY_UUID_PRIVATE);
                editor.remove(PROPERTY_USER_TOKEN_PRIVATE);
            }
            // Common keys are removed in both branches so they never point at a slot that was just
            // cleared.
            editor.remove(PROPERTY_UUID);
            editor.remove(PROPERTY_USER_TOKEN);
        }else{
            if(!isPrivate){
                editor.putString(PROPERTY_UUID_PUBLIC, uuid);
                editor.putString(PROPERTY_USER_TOKEN_PUBLIC, userToken);
            }else{
                editor.putString(PROPERTY_UUID_PRIVATE, uuid);
                editor.putString(PROPERTY_USER_TOKEN_PRIVATE, userToken);
            }
            // The common keys always mirror the slot just written, which is what getUuid and
            // getUserToken return and what isPrivateUser compares.
            editor.putString(PROPERTY_UUID, uuid);
            editor.putString(PROPERTY_USER_TOKEN, userToken);
        }
        editor.apply();
    }

    /**
     * 現在のアカウント種別でユーザ情報を個別アカウントと共通アカウントに登録
     *
     * @param uuid
     * @param userToken
     */
    void setUserInfo(String uuid, String userToken){
        // Same write rules as the three-argument version, but the slot comes from the current
        // mIsPrivateUser and the flag is left unchanged.
        SharedPreferences.Editor editor = mUserInfoPreferences.edit();
        if( TextUtils.isEmpty(uuid) || TextUtils.isEmpty(userToken) ){
            if(!mIsPrivateUser){
                editor.remove(PROPERTY_UUID_PUBLIC);
                editor.remove(PROPERTY_USER_TOKEN_PUBLIC);
            }else{
                editor.remove(PROPERTY_UUID_PRIVATE);
                editor.remove(PROPERTY_USER_TOKEN_PRIVATE);
            }
            editor.remove(PROPERTY_UUID);
            editor.remove(PROPERTY_USER_TOKEN);
        }else{
            if(!mIsPrivateUser){
                editor.putString(PROPERTY_UUID_PUBLIC, uuid);
                editor.putString(PROPERTY_USER_TOKEN_PUBLIC, userToken);
            }else{
                editor.putString(PROPERTY_UUID_PRIVATE, uuid);
                editor.putString(PROPERTY_USER_TOKEN_PRIVATE, userToken);
            }
            editor.putString(PROPERTY_UUID, uuid);
            editor.putString(PROPERTY_USER_TOKEN, userToken);
        }
        editor.apply();
    }

    /**
     * ユーザ情報の更新
     *
     * @param isPrivate true:プライベートユーザ false:パブリックユーザ
     */
    void refreshToken(boolean isPrivate){
        // Both values are read from the slot first and written back through setUserInfo, so a slot
        // with either value missing ends up wiping itself and the common keys.
        String uuid = getUuid(isPrivate);
        String userToken = getUserToken(isPrivate);
        // Besides the copy, this also switches mIsPrivateUser to isPrivate for every later call.
        setUserInfo(isPrivate, uuid, userToken);
    }

    /**
     * 各アカウントからユーザ情報を削除
     */
    void clearUserInfo() {
        SharedPreferences.Editor editor = mUserInfoPreferences.edit();
        // Only the active slot is removed; a user who switches to the other slot later still finds
        // its saved id and token.
        if(!mIsPrivateUser){
            editor.remove(PROPERTY_UUID_PUBLIC);
            editor.remove(PROPERTY_USER_TOKEN_PUBLIC);
        }else{
            editor.remove(PROPERTY_UUID_PRIVATE);
            editor.remove(PROPERTY_USER_TOKEN_PRIVATE);
        }
        editor.remove(PROPERTY_CONNECTED_OPENREC);
        editor.remove(PROPERTY_UUID);
        editor.remove(PROPERTY_USER_TOKEN);
        // The user-info edits are committed first; the agreement flags go through a separate
        // editor on the other file with its own apply().
        editor.apply();

        editor = mOpenrecDataPreferences.edit();
        editor.remove(PROPERTY_AGREEMENT);
        editor.remove(PROPERTY_NICO_AGREEMENT);
        editor.apply();
    }

    /**
     * OpenREC 連携済みのフラグ設定
     *
     * @param isConnected
     */
    void setConnectedOpenrec(boolean isConnected) {
        // A false argument writes nothing, so the stored flag keeps its earlier value.
        if(isConnected){
            SharedPreferences.Editor editor = mUserInfoPreferences.edit();
            editor.putBoolean(PROPERTY_CONNECTED_OPENREC, true);
            editor.apply();
        }
    }

    /**
     * OpenREC 連携済みのフラグ取得
     */
    boolean isConnectedOpenrec() {
        // Defaults to false when the flag was never set or after clearUserInfo removed it.
        return mUserInfoPreferences.getBoolean(PROPERTY_CONNECTED_OPENREC, false);
    }

    /**
     * Openrec利用規約同意の設定取得
     *
     * @return
     */
    boolean isAgreementOpenrec(){
        // Lives in the general data file, yet clearUserInfo removes it along with the user keys.
        return mOpenrecDataPreferences.getBoolean(PROPERTY_AGREEMENT, false);
    }

    /**
     * ニコ動利用規約同意の設定取得
     *
     * @return
     */
    boolean isAgreementNico(){
        return mOpenrecDataPreferences.getBoolean(PROPERTY_NICO_AGREEMENT, false);
    }

    /**
     * Openrec利用規約同意の設定保存
     *
     * @param isAgreement
     */
    void setAgreementOpenrec(boolean isAgreement) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        // Stores true or false explicitly; only clearUserInfo removes the key.
        editor.putBoolean(PROPERTY_AGREEMENT, isAgreement);
        editor.apply();
    }

    /**
     * ニコ動利用規約同意の設定保存
     *
     * @param isAgreement
     */
    void setAgreementNico(boolean isAgreement) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putBoolean(PROPERTY_NICO_AGREEMENT, isAgreement);
        editor.apply();
    }

    /**
     * Twitter シェア設定取得
     *
     * @return
     */
    boolean isSharedTwitter(){
        // Defaults to false until setSharedTwitter stores a value or after clearSharedSettings.
        return mOpenrecDataPreferences.getBoolean(PROPERTY_SHARE_WITH_TWITTER, false);
    }

    /**
     * Facebook シェア設定取得
     *
     * @return
     */
    boolean isSharedFacebook(){
        return mOpenrecDataPreferences.getBoolean(PROPERTY_SHARE_WITH_FACEBOOK, false);
    }

    /**
     * Nicovideo シェア設定取得
     *
     * @return
     */
    boolean isSharedNico(){
        return mOpenrecDataPreferences.getBoolean(PROPERTY_SHARE_WITH_NICONICO, false);
    }

    /**
     * Youtube シェア設定取得
     *
     * @return
     */
    boolean isSharedYoutube() {
        return mOpenrecDataPreferences.getBoolean(PROPERTY_SHARE_WITH_YOUTUBE, false);
    }

    /**
     * OpenREC.tv シェア設定取得
     *
     * @return
     */
    boolean isSharedOpenrecTv() {
        // The one share flag with a true default, so sharing to OpenREC.tv is on until explicitly
        // turned off.
        return mOpenrecDataPreferences.getBoolean(PROPERTY_SHARE_WITH_OPENRECTV, true);
    }

    /**
     * Twitter シェア設定保存
     *
     * @param shared
     */
    void setSharedTwitter(boolean shared) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putBoolean(PROPERTY_SHARE_WITH_TWITTER, shared);
        editor.apply();
    }

    /**
     * Facebook シェア設定保存
     *
     * @param shared
     */
    void setSharedFacebook(boolean shared){
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putBoolean(PROPERTY_SHARE_WITH_FACEBOOK, shared);
        editor.apply();
    }

    /**
     * Nicovideo シェア設定保存
     *
     * @param shared
     */
    void setSharedNico(boolean shared){
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putBoolean(PROPERTY_SHARE_WITH_NICONICO, shared);
        editor.apply();
    }

    /**
     * Youtube シェア設定保存
     *
     * @param shared
     */
    void setSharedYoutube(boolean shared) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putBoolean(PROPERTY_SHARE_WITH_YOUTUBE, shared);
        editor.apply();
    }

    /**
     * OpenREC.tv シェア設定保存
     *
     * @param shared
     */
    void setSharedOpenrecTv(boolean shared) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        // Storing true here behaves the same as leaving the key unset, given the default above.
        editor.putBoolean(PROPERTY_SHARE_WITH_OPENRECTV, shared);
        editor.apply();
    }

    /**
     * OpenREC.tv 利用設定取得
     *
     * @return
     */
    boolean isEnabledOpenrecTv() {
        // Defaults to false, unlike the OpenREC.tv share flag above, so enabled and shared can
        // disagree on a fresh install.
        return mOpenrecDataPreferences.getBoolean(PROPERTY_VISIBLE_WITH_OPENRECTV, false);
    }

    /**
     * OpenREC.tv 利用設定保存
     *
     * @param visible
     */
    void setEnabledOpenrecTv(boolean visible) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putBoolean(PROPERTY_VISIBLE_WITH_OPENRECTV, visible);
        editor.apply();
    }


    /**
     * シェア設定すべてを消去
     */
    void clearSharedSettings() {
        // All removals, including the Niconico keys added by clearNicoNicoData, go through one
        // editor and become visible together on the single apply().
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.remove(PROPERTY_SHARE_WITH_TWITTER);
        editor.remove(PROPERTY_SHARE_WITH_FACEBOOK);
        editor.remove(PROPERTY_SHARE_WITH_NICONICO);
        editor.remove(PROPERTY_SHARE_WITH_YOUTUBE);
        editor.remove(PROPERTY_SHARE_WITH_OPENRECTV);
        editor.remove(PROPERTY_VISIBLE_WITH_OPENRECTV);
        editor.remove(PROPERTY_ACCOUNT_NAME);
        // Passes the same editor so the Niconico removals join this batch instead of opening a
        // second commit.
        clearNicoNicoData(editor);
        editor.apply();
    }

    /**
     * シェア設定Youtubeのみを消去
     */
    void clearSharedYoutube() {
        // The YouTube account name is removed together with its share flag, so getYoutubeAccount
        // returns null afterwards.
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.remove(PROPERTY_ACCOUNT_NAME);
        editor.remove(PROPERTY_SHARE_WITH_YOUTUBE);
        editor.apply();
    }

    /**
     * シェア設定Nicoのみを消去
     */
    void clearSharedNico() {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.remove(PROPERTY_SHARE_WITH_NICONICO);
        // The Niconico tokens are removed in the same batch as the share flag, leaving
        // isEnableNicoToken false.
        clearNicoNicoData(editor);
        editor.apply();
    }

    /**
     * User-Agent 取得
     *
     * @return
     */
    String getUserAgent(){
        // Returns null until a User-Agent has been stored.
        return mOpenrecDataPreferences.getString(PROPERTY_USER_AGENT, null);
    }

    /**
     * User-Agent 保存
     *
     * @param userAgent
     */
    void setUserAgent(String userAgent) {
        // A null userAgent given to putString ends with the key removed rather than stored.
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_USER_AGENT, userAgent);
        editor.apply();
    }

    /**
     * ビデオのパス取得
     *
     * @return
     */
    String getVideoPath(){
        // Reads the recording path key, returning null when nothing is stored under it.
        return mOpenrecDataPreferences.getString(PROPERTY_RECORD_PATH, null);
    }

    /**
     * タイムスタンプ取得
     *
     * @return
     */
    String getTimestamp(){
        // The start time is kept as a string; null when absent.
        return mOpenrecDataPreferences.getString(PROPERTY_RECORD_START_TIME, null);
    }

    /**
     * タイムスタンプ削除
     *
     */
    void deleteTimestamp() {
        // Removes only the start-time key; the recording path key is left in place.
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.remove(PROPERTY_RECORD_START_TIME);
        editor.apply();
    }

    /**
     * 録画設定取得
     *
     * @return
     */
    int getPlayingRecType(){
        // Defaults to 0 when no recording type has been stored.
        return mOpenrecDataPreferences.getInt(PROPERTY_MOVIE_EDIT_PLAYING_REC_TYPE, 0);
    }

    /**
     * 録画設定保存
     *
     * @param recType
     */
    void setPlayingRecType(int recType) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putInt(PROPERTY_MOVIE_EDIT_PLAYING_REC_TYPE, recType);
        editor.apply();
    }

    /**
     * 表情出し位置取得
     *
     * @param valueDefault
     * @return
     */
    int getCompositeMode(int valueDefault){
        // The caller supplies the fallback, unlike the other int getters here, which use fixed
        // defaults.
        return mOpenrecDataPreferences.getInt(PROPERTY_COMPOSITE_MODE, valueDefault);
    }

    /**
     * 録画モード取得
     *
     * @return
     */
    int getRecMode(){
        return mOpenrecDataPreferences.getInt(PROPERTY_REC_MODE, 0);
    }

    /**
     * 表情パス取得
     *
     * @return
     */
    String getPlayingFacecamMoviePath(){
        // Returns null until a path is stored or after clearMoviePath.
        return mOpenrecDataPreferences.getString(PROPERTY_OPENREC_PLAYING_FACECAM_MOVIE_PATH, null);
    }

    /**
     * 表情パス保存
     *
     * @param path
     */
    void setPlayingFacecamMoviePath(String path) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_OPENREC_PLAYING_FACECAM_MOVIE_PATH, path);
        editor.apply();
    }

    /**
     * 音声パス取得
     *
     * @return
     */
    String getPlayingVoicePath(){
        // Reads the voice path key, which shares the clearMoviePath lifecycle with the facecam
        // key.
        return mOpenrecDataPreferences.getString(PROPERTY_OPENREC_PLAYING_VOICE_MOVIE_PATH, null);
    }

    /**
     * 音声パス保存
     *
     * @param path
     */
    void setPlayingVoicePath(String path) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_OPENREC_PLAYING_VOICE_MOVIE_PATH, path);
        editor.apply();
    }

    /**
     * ムービーパスのクリア
     */
    void clearMoviePath() {
        // Both path keys are removed in one commit so callers never see one path without the
        // other.
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.remove(PROPERTY_OPENREC_PLAYING_FACECAM_MOVIE_PATH);
        editor.remove(PROPERTY_OPENREC_PLAYING_VOICE_MOVIE_PATH);
        editor.apply();
    }


    /**
     * Returns null when no account name is stored; clearSharedSettings and clearSharedYoutube both
     * remove it.
     */
    String getYoutubeAccount() {
        return mOpenrecDataPreferences.getString(PROPERTY_ACCOUNT_NAME, null);
    }

    /**
     * A null accountName given to putString ends with the key removed.
     */
    void setYoutubeAccount(String accountName) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_ACCOUNT_NAME, accountName);
        editor.apply();
    }

    /**
     * Returns the code extracted by setNicoAuthCode, or null.
     */
    String getNicoAuthCode() {
        return mOpenrecDataPreferences.getString(PROPERTY_NICONICO_AUTHORIZATIONCODE, null);
    }

    /**
     * Stores only the value of the code query parameter. Example: a URL ending in
     * "?code=abc&state=x" stores "abc"; a URL without that parameter yields null, which putString
     * treats as removing the key.
     */
    void setNicoAuthCode(String url) {
        // Uri.getQueryParameter throws for non-hierarchical URIs, so url must be a hierarchical
        // URI with a query string to produce a code.
        String authCode = Uri.parse(url).getQueryParameter(NICO_AUTHORIZATION_CODE_PARAM_KEY);
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_NICONICO_AUTHORIZATIONCODE, authCode);
        editor.apply();
    }

    String getNicoAccessToken() {
        return mOpenrecDataPreferences.getString(PROPERTY_NICONICO_ACCESSTOKEN, null);
    }

    /**
     * Both tokens share one editor so they are committed together.
     */
    void setNicoToken(String accessToken, String refreshToken) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_NICONICO_ACCESSTOKEN, accessToken);
        editor.putString(PROPERTY_NICONICO_REFRESHTOKEN, refreshToken);
        editor.apply();
    }

    /**
     * Wraps clearNicoNicoData with its own editor and commit for callers that are not already
     * batching edits.
     */
    void clearNicoNicoPrefs() {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        clearNicoNicoData(editor);
        editor.apply();
    }

    /**
     * Only queues removals on the caller's editor; nothing is written until that caller runs
     * apply().
     */
    void clearNicoNicoData(SharedPreferences.Editor editor) {
        editor.remove(PROPERTY_NICONICO_AUTHORIZATIONCODE);
        editor.remove(PROPERTY_NICONICO_ACCESSTOKEN);
        editor.remove(PROPERTY_NICONICO_REFRESHTOKEN);
    }

    /**
     * An empty-string default lets length() run without a null check when a key is absent.
     */
    boolean isEnableNicoToken() {
        String accessToken = mOpenrecDataPreferences.getString(PROPERTY_NICONICO_ACCESSTOKEN, "");
        String refreshToken = mOpenrecDataPreferences.getString(PROPERTY_NICONICO_REFRESHTOKEN, "");
        // Example: access "a1" with refresh "r1" gives true; access "a1" with no refresh key gives
        // false, as does any state after clearNicoNicoData.
        return accessToken.length() > 0 && refreshToken.length() > 0;
    }

    /**
     * EditVideoData.save only fills the editor; this method owns the commit.
     */
    void saveEditVideoData(EditVideoData editVideoData) {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editVideoData.save(editor);
        editor.apply();
    }

    /**
     * Hands over the general data file itself, so EditVideoData reads its own keys and decides
     * what the boolean result means.
     */
    boolean loadEditVideoData(EditVideoData editVideoData) {
        return editVideoData.load(mOpenrecDataPreferences);
    }

    /**
     * Batches the removal of EditVideoData's keys into one commit through the static clear method.
     */
    void clearEditVideoData() {
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        EditVideoData.clear(editor);
        editor.apply();
    }
    /**
     * 開発者Keyの取得
     *
     * @param ctx
     * @return 開発者Key
     */
    public static String getAppKey(Context ctx) {
        // The app key lives in the general data file, so clearUserInfo leaves it in place.
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.getAppKey();
        }
    }

    /**
     * 開発者Keyの保存
     *
     * @param ctx
     * @param appKey
     */
    public static void setAppKey(Context ctx, String appKey) {
        // Runs under LOCK like the other wrappers and overwrites any earlier key.
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setAppKey(appKey);
        }
    }

    /**
     * ニックネームの取得
     *
     * @param ctx
     * @return
     */
    public static String getNickname(Context ctx) {
        // Returns null when no nickname has been stored.
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.getNickname();
        }
    }

    /**
     * ニックネームの設定
     *
     * @param ctx
     * @param nickname
     */
    public static void setNickname(Context ctx, String nickname) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setNickname(nickname);
        }
    }

    /**
     * ゲーム内IDの取得
     *
     * @param ctx
     * @return
     */
    public static String getPlayerId(Context ctx) {
        // Returns null when no player id has been stored.
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.getPlayerId();
        }
    }

    /**
     * ゲーム内IDの設定
     *
     * @param ctx
     * @param playerId
     */
    public static void setPlayerId(Context ctx, String playerId) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setPlayerId(playerId);
        }
    }

    /**
     * レベルの取得
     *
     * @param ctx
     * @return
     */
    public static int getLevel(Context ctx) {
        // Returns -1 when no level has been stored.
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            return util.getLevel();
        }
    }

    /**
     * レベルの設定
     *
     * @param ctx
     * @param level
     */
    public static void setLevel(Context ctx, int level) {
        synchronized(LOCK){
            PreferencesUtils util = PreferencesUtils.getInstance(ctx);
            util.setLevel(level);
        }
    }

    /**
     * AppKeyの取得処理
     *
     * @return
     */
    String getAppKey() {
        // Returns null until setAppKey stores a value.
        return mOpenrecDataPreferences.getString(PROPERTY_APP_KEY, null);
    }

    /**
     * AppKeyの保存処理
     *
     * @param appKey
     */
    void setAppKey(String appKey) {
        // A null appKey given to putString ends with the key removed.
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_APP_KEY, appKey);
        editor.apply();
    }

    /**
     * ニックネームの取得処理
     *
     * @return
     */
    String getNickname() {
        // The nickname is kept in the general data file, apart from the user-info keys.
        return mOpenrecDataPreferences.getString(PROPERTY_NICKNAME, null);
    }

    /**
     * ニックネームの保存処理
     *
     * @param nickname
     */
    void setNickname(String nickname) {
        // A null nickname given to putString ends with the key removed.
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_NICKNAME, nickname);
        editor.apply();
    }

    /**
     * ゲーム内IDの取得処理
     *
     * @return
     */
    String getPlayerId() {
        // Returns null when no player id is stored.
        return mOpenrecDataPreferences.getString(PROPERTY_PLAYER_ID, null);
    }

    /**
     * ゲーム内IDの保存処理
     *
     * @param playerId
     */
    void setPlayerId(String playerId) {
        // A null playerId given to putString ends with the key removed.
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putString(PROPERTY_PLAYER_ID, playerId);
        editor.apply();
    }

    /**
     * レベルの取得処理
     *
     * @return
     */
    int getLevel() {
        // A fixed default of -1 is returned when no level is stored.
        return mOpenrecDataPreferences.getInt(PROPERTY_LEVEL, -1);
    }

    /**
     * レベルの保存処理
     *
     * @param level
     */
    void setLevel(int level) {
        // Any int is stored as given, including -1, which getLevel cannot tell apart from an unset
        // level.
        SharedPreferences.Editor editor = mOpenrecDataPreferences.edit();
        editor.putInt(PROPERTY_LEVEL, level);
        editor.apply();
    }
}
