package jp.co.dalrizo.openrec.ui;

import static jp.co.dalrizo.openrec.util.LogUtils.LOGD;
import static jp.co.dalrizo.openrec.util.LogUtils.LOGE;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.entity.AuthenticationState;
import jp.co.dalrizo.openrec.entity.CommonCoreData;
import jp.co.dalrizo.openrec.entity.HomeCoreData;
import jp.co.dalrizo.openrec.service.YoutubeUploadService;
import jp.co.dalrizo.openrec.ui.widget.TouchDispatchWebView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.CoreUtils;
import jp.co.dalrizo.openrec.util.CustomUncaughtExceptionHandler;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LoginUserInfo;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;
import jp.co.dalrizo.openrec.util.ServerNicoUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

import org.apache.http.Header;

public class HomeActivity extends Activity {

    private static final String TAG = "HomeActivity";

    /**
     * Intent extra key that carries the serialized HomeCoreData from the static launchers to
     * onCreate, which reads it with getSerializableExtra.
     */
    private static final String ARG_HOME_CORE_DATA = "home_core_data";

    /**
     * Prefix of the asset pages bundled with the app; enableHistoryItem uses it to skip these
     * pages when the back key walks the history.
     */
    private static final String LOCAL_PAGE = "file:///android_asset/";
    /**
     * Error page shown when offline or when a load fails; every caller appends the accept-language
     * value from LocaleUtils, so the URL ends in ?lang= followed by that value.
     */
    private static final String NOT_FOUND_PAGE = LOCAL_PAGE + "openrec_404.html?lang=";
    /**
     * A page link to this asset URL is never loaded; shouldOverrideUrlLoading treats it as a
     * refresh request for the selected tab.
     */
    private static final String RELOAD_PAGE = LOCAL_PAGE + "reloadPage";
    /**
     * Prefix of every link the pages use to call native code. Any URL with this prefix is
     * consumed, and one that matches no specific constant below is dropped without action.
     */
    private static final String SCHEMA = "schema://";
    private static final String SCHEMA_CLEAR_USER = SCHEMA + "openrec_user_clear";
    private static final String SCHEMA_CHANGE_ICON = SCHEMA + "user-setting";
    private static final String SCHEMA_SNS_CONNECT = SCHEMA + "openrec_connect_sns";
    private static final String SCHEMA_SHOW_VIDEO = SCHEMA + "show_url";
    private static final String SCHEMA_ONE_STREAM = SCHEMA + "one_stream";
    private static final String SCHEMA_OPENREC_COOL = SCHEMA + "openrec_cool";
    private static final String SCHEMA_NEW_WINDOW = SCHEMA + "openre_new_webview";
    private static final String SCHEMA_OPEN_EXTERNAL_BROWSER = SCHEMA + "openrec_open_in_browser";
    private static final String SCHEMA_SNS_RELEASE = SCHEMA + "openrec_sns_connection_release";

    /**
     * Watch links with this prefix are handed to another app through an ACTION_VIEW intent instead
     * of loading in the web view.
     */
    private static final String YOUTUBE_URL = "https://www.youtube.com/watch";

    private static final String KEY_CLEAR_USER_MESSAGE = "message";

    /**
     * Boolean intent extra set by saveWaitData. onResume reads it once and removes it, and uses it
     * to choose a full webviewPrepare over a bare authentication request.
     */
    private static final String PARAM_WAIT_LOAD_WITH_HEADERS = "wait_load_with_headers";

    /**
     * Both scripts run in the my-page view through loadUrl: the first after a successful icon
     * upload, the second on resume while a community user page is shown.
     */
    private static final String JAVA_CHANGE_ICON_SCRIPT = "javascript:phone_update_callback();";
    private static final String JAVA_REFRESH_STATE_SCRIPT = "javascript:refresh_stat();";

    private static final String KEY_SNS_TYPE = "sns";
    /**
     * Formatted with an SNS code and a 0 or 1 flag; for example FB and 1 give
     * javascript:notify_connect_status("FB",1);.
     */
    private static final String JAVA_SNS_CONNECT_RESULT_SCRIPT = "javascript:notify_connect_status(\"%s\",%s);";

    /**
     * Query parameter that names the target URL; the external browser, new window and one-stream
     * links all use it.
     */
    private static final String KEY_EXTERNAL_BROWSER_URL = "url";

    /**
     * Request code TabWebViewActivity.
     */
    private static final int REQUEST_CODE_TAB_WEB_ACTIVITY = 1;

    /**
     * Request code for AgreementActivity call.
     */
    private static final int REQUEST_CODE_AGREEMENT_ACTIVITY = 2;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_AUTH_FACEBOOK = 3;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_AUTH_TWITTER = 4;

    /**
     * AgreementActivityコール用のリクエストコード.
     */
    private static final int REQUEST_CODE_AGREEMENT_ACTIVITY_NICO = 5;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_AUTH_NICO = 6;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_FAILED_GOOGLE_PLAY_SERVICE = 7;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_ACCOUNT_PICKER = 8;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_GOOGLE_AUTHORIZATION = 9;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_AUTH_OPENREC_TV = 10;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_EXTERNAL_BROWSER = 11;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY = 100;

    /**
     * リクエストコード.
     */
    private static final int REQUEST_CODE_YOUTUBE_SHOW = 12;

    /**
     * 自分コミュニティ画面URL.
     */
    private String mMyPage = "";

    /**
     * ムービー画面URL.
     */
    private String mMoviePage = "";

    /**
     * 広場の場合、カテゴリ指定があるかどうかのフラグ.
     */
    private boolean mFiltered = false;

    /**
     * Webページを読み込んでいるかどうかフラグ.
     * <p>
     * 一度でも自分コミュニティをWebページ表示したかどうか。
     * </p>
     */
    private boolean mMyPageLoaded = false;

    /**
     * Webページを読み込んでいるかどうかフラグ.
     * <p>
     * 一度でもムービーページをWebページ表示したかどうか。
     * </p>
     */
    private boolean mMoviePageLoaded = false;

    /**
     * Webページを読み込んでいる場合、trueにする.
     */
    private boolean mPageLoading = false;

    /**
     * 次のアクション時に選択済みかどうか.
     * <p>
     * フリックタップなどで次のアクションを既にとっている場合にtrueにする
     * このフラグによってボタンタップ、フリックタップできるようにする。
     * </p>
     */
    private boolean mNextSelected = false;
    /**
     * Guards mPageLoading, which is set when a page load is requested and cleared in
     * onPageFinished; while it is set, taps on either tab are ignored.
     */
    private final Object LOAD_LOCK = new Object();
    /**
     * Guards mNextSelected, the flag that lets one schema action run at a time until it finishes
     * or the screen it launched returns.
     */
    private final Object SELECT_LOCK = new Object();

    /**
     * Activityがresume中の場合trueにする.
     */
    private boolean mResumedActivity = false;

    /**
     * pause中に読み込めなかった自分コミュニティ画面をresume時に読み込む場合trueにする.
     */
    private boolean mPausingLoadMyPage = false;

    /**
     * 自分コミュニティWebView.
     */
    private TouchDispatchWebView mWebViewMyPage;

    /**
     * ムービープレイ用WebView.
     */
    private TouchDispatchWebView mWebViewMoviePage;

    /**
     * 自分コミュニティタブ.
     * <p>
     * 選択状態の判定に使用するためメンバ変数とします。
     * </p>
     */
    private View mMyPageButton;

    /**
     * ムービーページ遷移ボタン.
     * <p>
     * 選択状態の判定に使用するためメンバ変数とします。
     * </p>
     */
    private View mMovieButton;

    /**
     * ローディング表示用Fragment.
     */
    private LoadingFragment mLoadingFragment;

    /**
     * 外部連携 core data.
     */
    private HomeCoreData mCoreData = null;

    /**
     * Decoded header tab images keyed by drawable resource name. getResourceBitmap reuses entries
     * that are still live, and removeAllResourceBitmap recycles them all in onDestroy.
     */
    private HashMap<String, Bitmap> mLoadedBitmap = new HashMap<String, Bitmap>();

    /**
     * クリックリスナー.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Dispatches on view id. Both the default and the custom return button close the
            // screen, because applyPalette may swap one for the other.
            int id = view.getId();
            if (id == R.id.header_return_button || id == R.id.header_return_button_custom) {
                close();
            } else if (id == R.id.mypage_button) {
                onTabMyPage(view);
            } else if (id == R.id.movie_button) {
                onTabMovie(view);
            } else if (id == R.id.header_reload_button) {
                onRefresh(view);
            }
        }
    };

    /**
     * 認証情報取得finishリスナー.
     */
    private RequestUtils.AuthenticationStateListener mAuthStateListener = new RequestUtils.AuthenticationStateListener() {

        // Marks a load as pending, then loads whichever tab is selected. The movie tab loads
        // without a resume check. The my-page tab loads now only while resumed; otherwise
        // saveWaitData records the load for onResume. All web view work goes through
        // runOnUiThread, so this works whichever thread delivers the callback.
        @Override
        public void onResponse(final LoginUserInfo loginUserInfo, final AuthenticationState authenticationState, Object responseObj) {
            LOGD(TAG, "webviewPrepare loginUserInfo!=null");
            synchronized (LOAD_LOCK) {
                mPageLoading = true;
            }
            if (mMovieButton.isSelected()) {
                mMoviePageLoaded = true;
                if (mFiltered) {
                    loadFilteredMovieWithHeaders();
                } else {
                    // The unfiltered movie page is requested with the same extra headers as the my
                    // page, built from the login info.
                    final Map<String, String> headerMap = makeAdditionalHeaders(loginUserInfo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebViewMoviePage.loadUrl(mMoviePage, headerMap);
                        }
                    });
                }
            } else {
                mMyPageLoaded = true;
                // Checked before posting and again inside loadUrlMyPage, because the activity may
                // pause between posting the runnable and running it.
                if (mResumedActivity) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            /*
                             * Tips: 認証情報をAdditionalHttpHeaderに入れ、リクエストを行う
                             */
                            Boolean addHeader = (Boolean)responseObj;
                            // responseObj is read as a Boolean used only as a presence flag: null
                            // means load the my page without the extra headers.
                            loadUrlMyPage(loginUserInfo, authenticationState, addHeader);
                        }
                    });
                } else {
                    // This map is never null, so saveWaitData also sets the intent flag and
                    // onResume later runs a full webviewPrepare.
                    Map<String, String> headerMap = makeAdditionalHeaders(loginUserInfo);
                    saveWaitData(headerMap);
                }
            }
            CoreUtils.uiShown();
        }

        // Adds the linking states as query parameters. nico_status is 2 when no NC client id is
        // configured; otherwise it is 1 or 0 from state.authNico. For example, authYoutube true, a
        // client id set and authNico false give ?youtube_status=1&nico_status=0. When paused, only
        // a load that carries headers is saved for resume.
        private void loadUrlMyPage(LoginUserInfo loginUserInfo, AuthenticationState state, Boolean addHeader) {
            int nicoStatus;
            if (TextUtils.isEmpty(mCoreData.nicoClientId)) {
                nicoStatus = 2;
            } else {
                if (state.authNico) {
                    nicoStatus = 1;
                } else {
                    nicoStatus = 0;
                }
            }

            String targetUrl = mMyPage + String.format(Locale.JAPANESE, "?youtube_status=%d&nico_status=%d", state.authYoutube ? 1 : 0, nicoStatus);
            if (!mResumedActivity) {
                if (addHeader != null) {
                    saveWaitData(makeAdditionalHeaders(loginUserInfo));
                }
            } else {
                // Clearing the pending flag keeps onResume from starting a second load for the
                // same page.
                mPausingLoadMyPage = false;
                /*
                 * Tips: 認証情報をAdditionalHttpHeaderに入れ、リクエストを行う
                 */
                if (addHeader != null) {
                    Map<String, String> headerMap = makeAdditionalHeaders(loginUserInfo);
                    mWebViewMyPage.loadUrl(targetUrl, headerMap);
                } else {
                    mWebViewMyPage.loadUrl(targetUrl);
                }
            }
        }

        // A cleared-account status from the server logs the user out. Any other failure shows the
        // 404 page in the view of the selected tab, the view onResponse would have loaded.
        @Override
        public void onError(Exception exception, final AuthenticationState authenticationState, Object responseObj) {
            if (exception instanceof ServerOpenrecUtils.NetworkException && ((ServerOpenrecUtils.NetworkException)exception).openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                getClearUserStatus(exception.getMessage());
            } else {
                synchronized (LOAD_LOCK) {
                    mPageLoading = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The 404 page goes to the view of the selected tab, the one onResponse
                        // would have loaded.
                        if (mMovieButton.isSelected()) {
                            mMoviePageLoaded = true;
                            mWebViewMoviePage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
                        } else {
                            mMyPageLoaded = true;
                            mWebViewMyPage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
                        }
                    }
                });
            }
            CoreUtils.uiShown();
        }
    };

    /**
     * WebViewClient.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        // Both web views share this client, so the loading overlay follows page loads in either of
        // them.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading();
        }

        // Clearing mPageLoading here is what lets tab switching work again after a load.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoading();
            synchronized (LOAD_LOCK) {
                mPageLoading = false;
            }
        }

        // Unsupported-scheme errors are ignored, so a failed custom-scheme navigation does not
        // replace the page with the 404 page. For other errors the view is chosen by tab
        // selection, not by the view argument, and the 404 page loads into it.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LOGD("WEBVIEW:onReceivedError", "errorCode:" + errorCode);
            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                if (mMyPageButton.isSelected()) {
                    mMyPageLoaded = true;
                    mWebViewMyPage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
                } else {
                    mMoviePageLoaded = true;
                    mWebViewMoviePage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOGD("WEBVIEW:url changed", url);
            if (url.startsWith(RELOAD_PAGE)) {
                // Test-and-set under the lock. If another action still holds the flag, the link is
                // swallowed; otherwise this branch claims the flag. Branches that open a screen
                // leave the flag set until onActivityResult clears it, and a failure to start
                // resets it.
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    // Passing null makes onRefresh hide the keyboard from the focused view, and
                    // onRefresh itself frees the flag when it finishes.
                    onRefresh(null);
                } catch (Exception e) {
                    LOGE(TAG, e);
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }

            } else if (url.startsWith(SCHEMA_CLEAR_USER)) {
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    Uri uri = Uri.parse(url);
                    String message = uri.getQueryParameter(KEY_CLEAR_USER_MESSAGE);
                    getClearUserStatus(message);
                } catch (Exception e) {
                    LOGE(TAG, e);
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }
            } else if (url.equals(SCHEMA_CHANGE_ICON)) {
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    ChangeProfileIconActivity.startActivity(HomeActivity.this, REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY);
                } catch (Exception e) {
                    LOGE(TAG, e);
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }
            } else if (url.startsWith(SCHEMA_SNS_RELEASE)) {
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    Uri uri = Uri.parse(url);
                    String sns = uri.getQueryParameter(KEY_SNS_TYPE);
                    // Release opens no screen, so the finally block frees the flag whatever
                    // happens.
                    releaseSns(sns);
                } catch (Exception e) {
                    LOGE(TAG, e);
                } finally {
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }
            } else if (url.startsWith(SCHEMA_SNS_CONNECT)) {
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    Uri uri = Uri.parse(url);
                    String sns = uri.getQueryParameter(KEY_SNS_TYPE);
                    // connectSns returns false when it started no flow that would later free the
                    // flag, so the flag is freed here.
                    if (!connectSns(sns)) {
                        synchronized (SELECT_LOCK) {
                            mNextSelected = false;
                        }
                    }
                } catch (Exception e) {
                    LOGE(TAG, e);
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }
            } else if (url.startsWith(SCHEMA_NEW_WINDOW)) {
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    Uri uri = Uri.parse(url);
                    String newWindowUrl = uri.getQueryParameter(KEY_EXTERNAL_BROWSER_URL);
                    // getQueryParameter already decodes once, and this second decode removes
                    // another layer: a value sent as %253A arrives as %3A and ends as a colon.
                    // URLDecoder also turns + into a space.
                    newWindowUrl = URLDecoder.decode(newWindowUrl, "UTF-8");
                    TabWebViewActivity.startTabWebActivity(HomeActivity.this, newWindowUrl, REQUEST_CODE_TAB_WEB_ACTIVITY);
                } catch (Exception e) {
                    LOGE(TAG, e);
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }
            } else if (url.startsWith(SCHEMA_OPEN_EXTERNAL_BROWSER)) {
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    Uri uri = Uri.parse(url);
                    String openUrl = uri.getQueryParameter(KEY_EXTERNAL_BROWSER_URL);
                    // An empty url parameter does nothing. The flag is freed in finally in every
                    // case, so unlocking does not wait for the browser to return.
                    if (!TextUtils.isEmpty(openUrl)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                        startActivityForResult(intent, REQUEST_CODE_EXTERNAL_BROWSER);
                    }
                } catch (Exception e) {
                    LOGE(TAG, e);
                } finally {
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }
            } else if (url.startsWith(SCHEMA_SHOW_VIDEO)) {
                // consumed without any action
                return true;
            } else if (url.startsWith(SCHEMA_ONE_STREAM)) {
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    Uri uri = Uri.parse(url);
                    String videoUrl = uri.getQueryParameter(KEY_EXTERNAL_BROWSER_URL);
                    videoUrl = URLDecoder.decode(videoUrl, "UTF-8");
                    TabWebViewActivity.startTabWebActivity(HomeActivity.this, videoUrl, REQUEST_CODE_TAB_WEB_ACTIVITY);
                } catch (Exception e) {
                    LOGE(TAG, e);
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }
            } else if (url.startsWith(SCHEMA_OPENREC_COOL)) {
                return true;
            } else if (url.startsWith(YOUTUBE_URL)) {
                synchronized (SELECT_LOCK) {
                    if (mNextSelected) {
                        return true;
                    }
                    mNextSelected = true;
                }
                try {
                    Uri youtube = Uri.parse(url);
                    Intent showYoutube = new Intent();
                    showYoutube.setAction(Intent.ACTION_VIEW);
                    showYoutube.setData(youtube);
                    // The flag is freed right away in finally, even though the viewer is started
                    // for a result.
                    startActivityForResult(showYoutube, REQUEST_CODE_YOUTUBE_SHOW);
                } catch (Exception e) {
                    LOGE(TAG, e);
                } finally {
                    synchronized (SELECT_LOCK) {
                        mNextSelected = false;
                    }
                }
            } else if (url.startsWith(SCHEMA)) {
                // other schema URLs are consumed without any action
                return true;
            } else {
                // Plain web navigation stays in the same web view.
                return false;
            }
            return true;
        }
    };

    /**
     * Drives NC linking once the agreement exists. onFailed opens the auth web view with the
     * token, and the flag stays set until that screen returns to onActivityResult; every other
     * outcome reports to the page and frees the flag.
     */
    private ServerNicoUtils.NicoAuthListener mNicoAuthListener = new ServerNicoUtils.NicoAuthListener() {
        @Override
        public void onSuccess() {
            notifySnsConnectResult("NC", true);
            synchronized (SELECT_LOCK) {
                mNextSelected = false;
            }
        }

        @Override
        public void onFailed(String urlToken) {
            AuthWebViewActivity.startAuthWebViewActivity(HomeActivity.this, mCoreData.nicoCallbackUrl, urlToken, REQUEST_CODE_AUTH_NICO);
        }

        @Override
        public void onFailedGetToken() {
            notifySnsConnectResult("NC", false);
            synchronized (SELECT_LOCK) {
                mNextSelected = false;
            }
        }

        @Override
        public void onError() {
            notifySnsConnectResult("NC", false);
            synchronized (SELECT_LOCK) {
                mNextSelected = false;
            }
        }
    };

    /**
     * Runs after the NC auth screen completes. It only reports to the page, because
     * onActivityResult has already freed the flag.
     */
    private ServerNicoUtils.NicoTokenListener mNicoTokenListener = new ServerNicoUtils.NicoTokenListener() {
        @Override
        public void onSuccess() {
            notifySnsConnectResult("NC", true);
        }

        @Override
        public void onFailed() {
            notifySnsConnectResult("NC", false);
        }
    };
    /**
     * WebChromeClient.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        // Returns the base result, so JavaScript alerts use the WebView's default handling.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    };

    /**
     * Both web views share one callback instance, so the header's shown or hidden state stays the
     * same across tabs.
     */
    private OnWebTouchEventCallback mWebOnTouchEventCallback = new OnWebTouchEventCallback();

    /**
     * オリジナルURL HTTP.
     */
    private static final String WEB_ORIGINAL_START_HTTP = "http://";

    /**
     * オリジナルURL HTTPS.
     */
    private static final String WEB_ORIGINAL_START_HTTPS = "https://";

    /**
     * onResume sends the refresh script only when the my-page URL contains this path.
     */
    private static final String COMMUNITY_USER_URL = "mobile/community/user";

    /**
     * Entry point from an outside activity. It passes the caller to ActivityRotationUtil, replaces
     * the default uncaught exception handler for every thread in the process, stores the key,
     * nickname, level and player id in preferences, and starts this activity with the HomeCoreData
     * extra.
     */
    public static void showHomeView(Activity activity, Bundle bundle) {
        ActivityRotationUtil.saveRotationInfo(activity);
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

        Context applicationContext = activity.getApplicationContext();
        HomeCoreData coreData = new HomeCoreData(bundle);
        PreferencesUtils.setAppKey(applicationContext, coreData.devKey);
        PreferencesUtils.setNickname(applicationContext, coreData.nickname);
        PreferencesUtils.setLevel(applicationContext, coreData.level);
        PreferencesUtils.setPlayerId(applicationContext, coreData.playerId);

        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra(ARG_HOME_CORE_DATA, coreData);
        activity.startActivity(intent);
    }

    /**
     * In-app launcher. It converts a CommonCoreData and starts the activity without storing
     * preferences or rotation info.
     */
    public static void showHomeViewInternal(Context context, CommonCoreData coreData) {
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

        Intent intent = new Intent(context, HomeActivity.class);
        HomeCoreData homeCoreData = new HomeCoreData(coreData);
        intent.putExtra(HomeActivity.ARG_HOME_CORE_DATA, homeCoreData);
        context.startActivity(intent);

    }

    /**
     * mResumedActivity is set first, so loads triggered from here count as resumed. A my-page load
     * deferred while paused is retried once: if the intent flag is present it is removed and
     * webviewPrepare runs again; otherwise only a new authentication request is made. The refresh
     * script then runs if the my-page tab shows a community user page.
     */
    @Override
    protected void onResume() {
        mResumedActivity = true;
        super.onResume();
        if (mPausingLoadMyPage) {
            mPausingLoadMyPage = false;
            // when resumed, if mPausingLoadMyPage is true,
            // retry to load mypage url.
            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra(PARAM_WAIT_LOAD_WITH_HEADERS, false)) {
                intent.removeExtra(PARAM_WAIT_LOAD_WITH_HEADERS);
                webviewPrepare();
            } else {
                RequestUtils.getAuthenticationState(this.getApplicationContext(), mCoreData, mAuthStateListener, true);
            }
        }

        if (mMyPageButton.isSelected()) {
            String currentUrl = mWebViewMyPage.getUrl();
            if (!TextUtils.isEmpty(currentUrl) && currentUrl.contains(COMMUNITY_USER_URL)) {
                mWebViewMyPage.loadUrl(JAVA_REFRESH_STATE_SCRIPT);
            }
        }
    }

    /**
     * Clearing the flag makes later authentication responses defer my-page loads through
     * saveWaitData.
     */
    @Override
    protected void onPause() {
        mResumedActivity = false;
        super.onPause();
    }

    /**
     * Every back event is consumed, and only ACTION_DOWN acts, so one press closes the screen or
     * steps back once. On the movie tab the my-page view is gone and the screen closes. Otherwise
     * goBack walks the history, and the screen closes only when no usable entry exists.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mWebViewMyPage.getVisibility() != View.VISIBLE || !goBack(mWebViewMyPage)) {
                    close();
                }
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Posts to the UI thread so callbacks on any thread can call it. It restores the locale, tells
     * CoreUtils the UI is hidden, then finishes.
     */
    private void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocaleUtils.backLocale(getApplicationContext());
                CoreUtils.uiHidden();
                finish();
            }
        });
    }

    /**
     * Re-applies the locale through LocaleUtils after each configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.refreshLocale(this);
    }

    /**
     * The core data extra must be present. mFiltered is true when it carries conditions and
     * decides which tab opens first. Views are looked up after setContentView. The web views are
     * prepared now if the agreement is already stored, or else only after AgreementActivity
     * returns RESULT_OK.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        ActivityRotationUtil.setRotation(this);

        mCoreData = (HomeCoreData)getIntent().getSerializableExtra(ARG_HOME_CORE_DATA);
        mFiltered = !TextUtils.isEmpty(mCoreData.conditions);
        PreferencesUtils.refreshToken(getApplicationContext(), mCoreData.privateMode);

        setContentView(R.layout.openrec_activity_home);
        ServerOpenrecUtils.prepare(this);
        // The header height is known only after layout. The touch callback therefore gets its
        // views on the first global layout, and the listener removes itself so this runs once.
        ViewTreeObserver viewTreeObserver = findViewById(R.id.headertop).getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mWebOnTouchEventCallback.setTitleBar(findViewById(R.id.home_layout), findViewById(R.id.headertop));
                findViewById(R.id.headertop).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The header starts visible, so the callback starts in the showing state; otherwise the
        // first show event would animate.
        mWebOnTouchEventCallback.setShowing(true);

        findViewById(R.id.header_return_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.header_return_button_custom).setOnClickListener(mOnClickListener);

        mMyPageButton = findViewById(R.id.mypage_button);
        mMyPageButton.setOnClickListener(mOnClickListener);

        mMovieButton = findViewById(R.id.movie_button);
        mMovieButton.setOnClickListener(mOnClickListener);

        View reloadButton = findViewById(R.id.header_reload_button);
        reloadButton.setOnClickListener(mOnClickListener);

        mLoadingFragment = new LoadingFragment();

        boolean isAgreement = PreferencesUtils.isAgreementOpenrec(getApplicationContext());
        if (isAgreement) {
            webviewPrepare();
        } else {
            Intent intent = AgreementActivity.createIntent(this, false);
            startActivityForResult(intent, REQUEST_CODE_AGREEMENT_ACTIVITY);
            // The transition animation is set right after startActivityForResult so it applies to
            // this transition.
            overridePendingTransition(R.anim.openrec_activity_open_enter, R.anim.openrec_activity_open_exit);
        }
        // Runs last, once every header view exists, to apply the optional color and image
        // resources.
        applyPalette();
    }

    /**
     * 自分コミュニティボタン押下.
     *
     * @param v View
     */
    private void onTabMyPage(View v) {
        // Taps are ignored while a load is pending. The first visit sets mPageLoading and starts
        // an authentication request whose listener loads the page; offline, the 404 page loads
        // instead. Later visits only switch selection and visibility and keep the page already
        // shown.
        synchronized (LOAD_LOCK) {
            if (mPageLoading) {
                return;
            }
        }
        try {
            // Hiding the keyboard is best effort; a failure is logged and the tab switch goes on.
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            LOGE(TAG, e);
        }
        mMyPageButton.setSelected(true);
        mMovieButton.setSelected(false);
        mWebViewMyPage.setVisibility(View.VISIBLE);
        mWebViewMoviePage.setVisibility(View.GONE);
        if (!mMyPageLoaded) {
            synchronized (LOAD_LOCK) {
                mPageLoading = true;
            }
            mMyPageLoaded = true;

            boolean netWorkCheck = Connectivity.networkCheck(this);
            if (netWorkCheck) {
                RequestUtils.getAuthenticationState(this.getApplicationContext(), mCoreData, mAuthStateListener, true);
            } else {
                mWebViewMyPage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
            }
        }
    }

    /**
     * ムービーボタン押下.
     *
     * @param v View
     */
    private void onTabMovie(View v) {
        // Follows the my-page tab's pattern, but the first load goes straight to the page. A
        // filtered view is fetched through loadFilteredMovieWithHeaders; otherwise mMoviePage
        // loads without the extra headers.
        synchronized (LOAD_LOCK) {
            if (mPageLoading) {
                return;
            }
        }
        try {
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            LOGE(TAG, e);
        }
        mMovieButton.setSelected(true);
        mMyPageButton.setSelected(false);
        mWebViewMoviePage.setVisibility(View.VISIBLE);
        mWebViewMyPage.setVisibility(View.GONE);
        if (!mMoviePageLoaded) {
            mMoviePageLoaded = true;
            boolean netWorkCheck = Connectivity.networkCheck(this);
            if (netWorkCheck) {
                if (mFiltered) {
                    loadFilteredMovieWithHeaders();
                } else {
                    mWebViewMoviePage.loadUrl(mMoviePage);
                }
            } else {
                mWebViewMoviePage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
            }
        }
    }

    /**
     * 更新ボタン押下.
     *
     * @param v View(null if flick)
     */
    private void onRefresh(View v) {
        // v is null when the call comes from a RELOAD_PAGE link, so the keyboard is hidden from
        // whichever view has focus. Only the selected tab reloads, or shows the 404 page when
        // offline. mNextSelected is reset at the end because the reload link claimed it.
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (v == null) {
                View focused = getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            LOGE(TAG, e);
        }
        boolean netWorkCheck;
        if (mMyPageButton.isSelected()) {
            mMyPageLoaded = true;
            netWorkCheck = Connectivity.networkCheck(this);
            if (netWorkCheck) {
                mWebViewMyPage.reload();
            } else {
                mWebViewMyPage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
            }
        } else {
            mMoviePageLoaded = true;
            netWorkCheck = Connectivity.networkCheck(this);
            if (netWorkCheck) {
                mWebViewMoviePage.reload();
            } else {
                mWebViewMoviePage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
            }
        }
        synchronized (SELECT_LOCK) {
            mNextSelected = false;
        }
    }

    /**
     * 色付け.
     */
    private void applyPalette() {
        // Each block runs only when a resource with that name exists, looked up by name through
        // FileUtils. When the custom color exists, it becomes both the header color and the
        // background of the tab buttons.
        int headerBackgroundColor = getResources().getColor(R.color.openrec_base_gray);
        if (FileUtils.isResourceExists(this, "myOpenrecBackgroundColor", "color")) {
            findViewById(R.id.headertop).setBackgroundColor(getResources().getColor(
                    FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color")));
            headerBackgroundColor = getResources().getColor(
                    FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color"));
            findViewById(R.id.header_tab).setBackgroundColor(
                    headerBackgroundColor);
        }
        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_return", "drawable")) {
            ImageView headerReturnButton = (ImageView)findViewById(R.id.header_return_button_custom);
            headerReturnButton.setImageDrawable(getResources().getDrawable(
                    FileUtils.getResourceId(this, "my_openrec_globalheader_return", "drawable")));
            findViewById(R.id.header_return_button).setVisibility(View.GONE);
            findViewById(R.id.header_return_button_custom).setVisibility(View.VISIBLE);
        }
        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_reload", "drawable")) {
            ImageView headerReloadButton = (ImageView)findViewById(R.id.header_reload_button);
            headerReloadButton.setImageDrawable(getResources().getDrawable(
                    FileUtils.getResourceId(this, "my_openrec_globalheader_reload", "drawable")));
            ViewGroup.LayoutParams layoutParams = headerReloadButton.getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // 45 dp in pixels, used for both width and height; at a display density factor of 3
            // that is 135 px.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics);
            layoutParams.height = (int)px;
            layoutParams.width = (int)px;
        }
        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_mypage_off", "drawable")) {
            Button myPageButton = (Button)findViewById(R.id.mypage_button);
            // Images are scaled to the height set in the parent's layout params, and the on and
            // off images use the same height.
            int targetHeight = ((View)myPageButton.getParent()).getLayoutParams().height;
            Bitmap myPageSelectBitmap = getResourceBitmap("my_openrec_globalheader_mypage_on", targetHeight);
            Bitmap myPageBitmap = getResourceBitmap("my_openrec_globalheader_mypage_off", targetHeight);
            BitmapDrawable selectImage = new BitmapDrawable(getResources(), myPageSelectBitmap);
            BitmapDrawable normalImage = new BitmapDrawable(getResources(), myPageBitmap);
            StateListDrawable stateListDrawable = new StateListDrawable();
            // StateListDrawable picks the first entry whose states match, so the selected image
            // comes before the unselected one.
            stateListDrawable.addState(new int[] {
                            android.R.attr.state_selected
                    }, selectImage
            );
            stateListDrawable.addState(new int[] {
                            -android.R.attr.state_selected,
                            -android.R.attr.state_pressed
                    }, normalImage
            );
            myPageButton.setBackgroundColor(headerBackgroundColor);
            myPageButton.setText("");
            // The label text is cleared, and the state image is set as the top compound drawable
            // so it replaces the text.
            myPageButton.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
        }
        if (FileUtils.isResourceExists(this, "my_openrec_globalheader_videolist_off", "drawable")) {
            Button movieButton = (Button)findViewById(R.id.movie_button);
            int targetHeight = ((View)movieButton.getParent()).getLayoutParams().height;
            Bitmap movieSelectBitmap = getResourceBitmap("my_openrec_globalheader_videolist_on", targetHeight);
            Bitmap movieBitmap = getResourceBitmap("my_openrec_globalheader_videolist_off", targetHeight);
            BitmapDrawable selectImage = new BitmapDrawable(getResources(), movieSelectBitmap);
            BitmapDrawable normalImage = new BitmapDrawable(getResources(), movieBitmap);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] {
                            android.R.attr.state_selected
                    }, selectImage
            );
            stateListDrawable.addState(new int[] {
                            -android.R.attr.state_selected,
                            -android.R.attr.state_pressed
                    }, normalImage
            );
            movieButton.setBackgroundColor(headerBackgroundColor);
            movieButton.setText("");
            movieButton.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
        }
    }

    /**
     * Returns the cached bitmap unless it has been recycled. Otherwise it decodes the drawable,
     * sets the bitmap's density so it draws at targetHeight, and caches it.
     */
    private Bitmap getResourceBitmap(String key, int targetHeight) {
        if (mLoadedBitmap.containsKey(key)) {
            Bitmap loadedBitmap = mLoadedBitmap.get(key);
            if (!loadedBitmap.isRecycled()) {
                return loadedBitmap;
            }
        }
        int resourceId = FileUtils.getResourceId(HomeActivity.this, key, "drawable");
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        int originalHeight = bitmap.getHeight();
        // A BitmapDrawable scales by display density over bitmap density. A 90 px image at density
        // 480 with targetHeight 60 gets 90*480/60 = 720, and on a 480 display it then shows
        // 90*480/720 = 60 px. The integer division truncates.
        int density = (originalHeight * bitmap.getDensity()) / targetHeight;
        bitmap.setDensity(density);
        mLoadedBitmap.put(key, bitmap);
        return bitmap;
    }

    /**
     * Keys are copied to an array first, then each bitmap not yet recycled is recycled and the map
     * is cleared, so the cache keeps no released bitmaps.
     */
    private void removeAllResourceBitmap() {
        Object[] keySet = mLoadedBitmap.keySet().toArray();
        for (Object key : keySet) {
            if (key instanceof String) {
                Bitmap resourceBitmap = mLoadedBitmap.get(key);
                if (!resourceBitmap.isRecycled()) {
                    resourceBitmap.recycle();
                }
            }
        }
        mLoadedBitmap.clear();
    }

    /**
     * mNextSelected is cleared for every request code, including those that fall to default, since
     * the screen that returned ends the action that opened it. Each SNS case reports 1 or 0 to the
     * page through notifySnsConnectResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        synchronized (SELECT_LOCK) {
            mNextSelected = false;
        }
        switch (requestCode) {
            case REQUEST_CODE_AGREEMENT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    webviewPrepare();
                } else {
                    close();
                }
                break;
            case REQUEST_CODE_TAB_WEB_ACTIVITY:
                // Tab web results are acted on only when data is present. A cancel that carries
                // the cleared-account flag finishes this screen, and an OK with the refresh flag
                // reloads both views.
                if (data == null) {
                    break;
                }
                if (resultCode == RESULT_CANCELED) {
                    boolean clearedAccount = data.getBooleanExtra(TabWebViewActivity.RESPONSE_EXTRA_CLEARED_ACCOUNT, false);
                    if (clearedAccount) {
                        finish();
                    }
                    break;
                }
                if (resultCode != RESULT_OK) {
                    break;
                }
                if (data.getBooleanExtra(TabWebViewActivity.RESPONSE_EXTRA_REFRESH_WINDOW, false)) {
                    // Each reload has its own try, so a failure in one view does not skip the
                    // other.
                    try {
                        if (mWebViewMyPage != null) {
                            mWebViewMyPage.reload();
                        }
                    } catch (Exception e) {
                        LOGE(TAG, e);
                    }
                    try {
                        if (mWebViewMoviePage != null) {
                            mWebViewMoviePage.reload();
                        }
                    } catch (Exception e) {
                        LOGE(TAG, e);
                    }
                }
                break;
            case REQUEST_CODE_AUTH_FACEBOOK:
                if (resultCode != RESULT_OK) {
                    // With a cleared account the screen closes without reporting to the page.
                    if (data != null) {
                        boolean clearedAccount = data.getBooleanExtra(SnsAuthActivity.EXTRA_CLEARED_ACCOUNT, false);
                        if (clearedAccount) {
                            close();
                            break;
                        }
                    }
                    notifySnsConnectResult("FB", false);
                    break;
                }
                notifySnsConnectResult("FB", true);
                PreferencesUtils.setSharedFacebook(this, true);
                break;
            case REQUEST_CODE_AUTH_TWITTER:
                if (resultCode != RESULT_OK) {
                    if (data != null) {
                        boolean clearedAccount = data.getBooleanExtra(SnsAuthActivity.EXTRA_CLEARED_ACCOUNT, false);
                        if (clearedAccount) {
                            close();
                            break;
                        }
                    }
                    notifySnsConnectResult("TW", false);
                    break;
                }
                notifySnsConnectResult("TW", true);
                PreferencesUtils.setSharedTwitter(this, true);
                break;
            // Only OK and CANCELED are handled; any other result code sends no report to the page.
            case REQUEST_CODE_AGREEMENT_ACTIVITY_NICO:
                if (resultCode == RESULT_OK) {
                    ServerNicoUtils.nicoAuth(getApplicationContext(), mCoreData, mNicoAuthListener);
                } else if (resultCode == RESULT_CANCELED) {
                    notifySnsConnectResult("NC", false);
                }
                break;
            case REQUEST_CODE_AUTH_NICO:
                if (resultCode == RESULT_CANCELED) {
                    notifySnsConnectResult("NC", false);
                } else {
                    // Any result other than cancel counts as authorized, and the token fetch
                    // reports the final outcome through mNicoTokenListener.
                    PreferencesUtils.setSharedNico(this, true);
                    ServerNicoUtils.nicoToken(getApplicationContext(), mCoreData, mNicoTokenListener);
                }
                break;
            case REQUEST_CODE_FAILED_GOOGLE_PLAY_SERVICE:
                // A return from the Play services error dialog always ends the YT attempt as
                // failed, whatever its result code.
                notifySnsConnectResult("YT", false);
                break;
            case REQUEST_CODE_ACCOUNT_PICKER:
                // The picked account name is stored before tryAuth asks for a token; a missing
                // name reports failure.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        PreferencesUtils.setYoutubeAccount(getApplicationContext(), accountName);
                        tryAuth(accountName);
                    } else {
                        notifySnsConnectResult("YT", false);
                    }
                } else {
                    notifySnsConnectResult("YT", false);
                }
                break;
            case REQUEST_CODE_GOOGLE_AUTHORIZATION:
                if (resultCode == RESULT_CANCELED) {
                    PreferencesUtils.clearSharedYoutube(getApplicationContext());
                    notifySnsConnectResult("YT", false);
                } else {
                    notifySnsConnectResult("YT", true);
                    PreferencesUtils.setSharedYoutube(getApplicationContext(), true);
                }
                break;
            case REQUEST_CODE_CHANGE_PROFILE_ICON_ACTIVITY:
                checkChangeProfileIconResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Only RESULT_OK is acted on. A missing path shows a toast; otherwise the image at that path
     * is encoded and uploaded.
     */
    private void checkChangeProfileIconResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String imagePath = data.getStringExtra(ChangeProfileIconActivity.RESULT_EXTRA_ICON_DATA_KEY);
            if (imagePath == null) {
                Toast.makeText(this, "RESULT_OK but data null", Toast.LENGTH_LONG).show();
            } else {
                changeIcon(imagePath);
            }
        }
    }

    /**
     * The close animation is set right after finish so it applies to this transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.openrec_activity_close_enter, R.anim.openrec_activity_close_exit);
    }

    /**
     * Restores the locale, destroys and nulls both web views, recycles the cached bitmaps and
     * tells CoreUtils the UI is hidden.
     */
    @Override
    protected void onDestroy() {
        LOGD(TAG, "onDestroy");
        LocaleUtils.backLocale(getApplicationContext());
        super.onDestroy();

        destroyWebView(mWebViewMyPage);
        mWebViewMyPage = null;

        destroyWebView(mWebViewMoviePage);
        mWebViewMoviePage = null;

        removeAllResourceBitmap();

        CoreUtils.uiHidden();
    }

    /**
     * Stops loading and detaches both clients before destroy, so no more page callbacks reach this
     * activity's listeners; null is ignored.
     */
    private void destroyWebView(WebView webView) {
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
    }

    /**
     * Assigns both web view fields, which stay null until this runs, and builds the page URLs from
     * the API host string resource.
     */
    private void webviewPrepare() {
        mWebViewMyPage = (TouchDispatchWebView)findViewById(R.id.web_view_my_page);
        mWebViewMoviePage = (TouchDispatchWebView)findViewById(R.id.web_view_movie_page);
        mWebViewMyPage.setOnTouchEventCallback(mWebOnTouchEventCallback);
        mWebViewMoviePage.setOnTouchEventCallback(mWebOnTouchEventCallback);

        // A filtered start uses the customized movies page, which loadFilteredMovieWithHeaders
        // fetches itself.
        mMyPage = getString(R.string.openrec_api_host) + "community/ver2_7/mypage";
        if (mFiltered) {
            mMoviePage = getString(R.string.openrec_api_host) + "community/customized_movies";
        } else {
            mMoviePage = getString(R.string.openrec_api_host) + "community/ver2_7/playmovie";
        }

        // Selection follows mFiltered, and the loaded flags are reset, so each tab loads again on
        // its first visit after this call.
        mMyPageButton.setSelected(!mFiltered);
        mMovieButton.setSelected(mFiltered);

        mMyPageLoaded = false;
        mMoviePageLoaded = false;

        initializeWebView(mWebViewMyPage, mFiltered ? View.GONE : View.VISIBLE);
        initializeWebView(mWebViewMoviePage, mFiltered ? View.VISIBLE : View.GONE);

        // The listener loads the selected tab when the response arrives; onResume may call this
        // method again for a deferred load.
        RequestUtils.getAuthenticationState(this.getApplicationContext(), mCoreData, mAuthStateListener, true);
    }

    /**
     * Both views share the same clients, so the callbacks tell the views apart by tab selection.
     * JavaScript and script-opened windows are enabled, and zoom buttons are off.
     */
    private void initializeWebView(WebView webView, int visibility) {
        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setVisibility(visibility);
    }

    /**
     * ユーザ削除コードを受け取った.
     * <p>
     * ログイン状態を初期化してログアウト状態にするための最低限の処理
     * </p>
     *
     * @param message メッセージ
     */
    private void getClearUserStatus(String message) {
        //コールバックの結果を受け取ったらクリアする。
        Context openrecContext = getApplicationContext();
        // Local sign-in state is cleared first, so the dialog or the close happens after logout.
        // An empty message closes without a dialog.
        PreferencesUtils.clearSharedSettings(openrecContext);
        PreferencesUtils.clearUserInfo(openrecContext);
        LoginUserInfo.clearInstance();

        if (!TextUtils.isEmpty(message)) {
            showClearedAccountAlertDialog(message);
        } else {
            close();
        }
    }

    /**
     * SNS連携解除.
     * @param sns SNS種別
     */
    private void releaseSns(String sns) {
        // Only YT and NC clear stored state; any other code, or null, does nothing.
        Context openrecContext = getApplicationContext();
        if ("YT".equals(sns)) {
            PreferencesUtils.clearSharedYoutube(openrecContext);
        } else if ("NC".equals(sns)) {
            PreferencesUtils.clearSharedNico(openrecContext);
        }
    }

    /**
     * Returns true when it started a flow that frees mNextSelected later, through onActivityResult
     * or an NC listener. OP frees the flag itself and returns the RequestUtils result. An unknown
     * or null code returns false.
     */
    private boolean connectSns(String sns) {
        boolean result = false;
        if ("OP".equals(sns)) {
            result = RequestUtils.cooperationOpenrecTv(this, "-1", REQUEST_CODE_AUTH_OPENREC_TV);
            synchronized (SELECT_LOCK) {
                mNextSelected = false;
            }
        } else if ("FB".equals(sns)) {
            try {
                SnsAuthActivity.startSnsAuthActivity(this, SnsAuthFragment.SHARE_FACEBOOK, REQUEST_CODE_AUTH_FACEBOOK);
                result = true;
            } catch (Exception e) {
                LOGE(TAG, e);
            }
        } else if ("TW".equals(sns)) {
            try {
                SnsAuthActivity.startSnsAuthActivity(this, SnsAuthFragment.SHARE_TWITTER, REQUEST_CODE_AUTH_TWITTER);
                result = true;
            } catch (Exception e) {
                LOGE(TAG, e);
            }
        } else if ("NC".equals(sns)) {
            try {
                checkNicoAuth();
                result = true;
            } catch (Exception e) {
                LOGE(TAG, e);
            }
        } else if ("YT".equals(sns)) {
            try {
                checkGooglePlayServicesAvailable();
                result = true;
            } catch (Exception e) {
                LOGE(TAG, e);
            }
        }
        return result;
    }

    /**
     * When the NC agreement is stored, the auth request starts at once. Otherwise the agreement
     * screen runs first, and onActivityResult starts the request only when that screen returns
     * RESULT_OK.
     */
    private void checkNicoAuth() {
        if (PreferencesUtils.isAgreementNico(getApplicationContext())) {
            ServerNicoUtils.nicoAuth(getApplicationContext(), mCoreData, mNicoAuthListener);
        } else {
            Intent intent = AgreementActivity.createIntent(this, true);
            startActivityForResult(intent, REQUEST_CODE_AGREEMENT_ACTIVITY_NICO);
            overridePendingTransition(R.anim.openrec_activity_open_enter, R.anim.openrec_activity_open_exit);
        }
    }

    /**
     * A user-recoverable Play services status shows the library's error dialog, whose return
     * reports failure. In every other case the account picker for the upload scopes opens, and its
     * result continues in onActivityResult.
     */
    private void checkGooglePlayServicesAvailable() {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, HomeActivity.this, REQUEST_CODE_FAILED_GOOGLE_PLAY_SERVICE);
                    dialog.show();
                }
            });
        } else {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(YoutubeUploadService.SCOPES));
            credential.setBackOff(new ExponentialBackOff());
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_CODE_ACCOUNT_PICKER);
        }
    }

    /**
     * GoogleAuthUtil.getToken blocks on network, so it runs on a new thread. Success reports 1 and
     * stores the link. A UserRecoverableAuthException carries a consent intent, which is started
     * on the UI thread and finished in onActivityResult. Any other failure clears the stored link
     * and reports 0.
     */
    private void tryAuth(final String accountName) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleAuthUtil.getToken(getApplicationContext(), accountName, PostVideoActivity.GOOGLE_AUTH_SCOPE_STRING);
                    notifySnsConnectResult("YT", true);
                    PreferencesUtils.setSharedYoutube(getApplicationContext(), true);
                } catch (final UserRecoverableAuthException userAuthEx) {
                    LOGD(TAG, "tryAuth UserRecoverableAuthException");
                    final Intent userAuthExIntent = userAuthEx.getIntent();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startActivityForResult(userAuthExIntent, REQUEST_CODE_GOOGLE_AUTHORIZATION);
                            } catch (Exception e) {
                                LOGE(TAG, e);
                                notifySnsConnectResult("YT", false);
                            }
                        }
                    });
                } catch (Exception e) {
                    LOGD(TAG, e.getMessage());
                    PreferencesUtils.clearSharedYoutube(getApplicationContext());
                    notifySnsConnectResult("YT", false);
                }
            }
        });
        thread.start();
    }

    /**
     * Defers a my-page load to onResume; nothing is saved once the activity is finishing or
     * destroyed. A non-null header map also sets the intent flag, so onResume runs a full
     * webviewPrepare instead of a bare authentication request.
     */
    private void saveWaitData(Map<String, String> headerMap) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        try {
            mPausingLoadMyPage = true;
            if (headerMap != null) {
                // remember to load with headers on resume
                getIntent().putExtra(PARAM_WAIT_LOAD_WITH_HEADERS, true);
            }
        } catch (Exception e) {
            LOGE(TAG, e);
        }
    }

    /**
     * アカウント削除の旨を通知するダイアログを表示する.
     *
     * @param message アラートメッセージ
     */
    private void showClearedAccountAlertDialog(String message) {
        // An existing dialog with the same tag is removed in the same transaction, so only one
        // shows; both buttons close the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message, 0, true, false);
                alertDialogFragment.setListener(new AlertDialogFragment.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick(int requestCode) {
                        close();
                    }

                    @Override
                    public void onNegativeClick(int requestCode) {
                        close();
                    }
                });
                alertDialogFragment.show(ft, "alert_dialog");
            }
        });
    }

    /**
     * メインループ中のローディングを表示する.
     */
    private void showLoading() {
        // Adds the overlay fragment only if it is not already added, since both views report page
        // starts. commitAllowingStateLoss lets this run after state is saved, where commit would
        // throw.
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!mLoadingFragment.isAdded()) {
            ft.add(R.id.webview_loading, mLoadingFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * メインループ中のローディングを非表示にする.
     */
    private void hideLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(mLoadingFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * 検索用語やカスタマイズが有効な場合のムービー画面表示.
     */
    private void loadFilteredMovieWithHeaders() {
        // Fetches the filtered movie page itself instead of letting the web view request it. Both
        // callbacks hop to the UI thread before touching the view.
        ServerOpenrecUtils.postMoviePage(this, mMoviePage, mCoreData, new ServerOpenrecUtils.ServerOpenrecListener<String>() {
            @Override
            public void onResponse(final String responseObj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result or one starting with the 404 URL shows the 404 page, and a
                        // clear-user schema URL logs out with its message.
                        if (responseObj == null || responseObj.startsWith(NOT_FOUND_PAGE)) {
                            mWebViewMoviePage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
                        } else if (responseObj.startsWith(SCHEMA_CLEAR_USER)) {
                            Uri openrecUri = Uri.parse(responseObj);
                            String message = openrecUri.getQueryParameter(KEY_CLEAR_USER_MESSAGE);
                            getClearUserStatus(message);
                        } else {
                            // Any other text is loaded as HTML with mMoviePage as the base URL, so
                            // relative links resolve against that page.
                            mWebViewMoviePage.loadDataWithBaseURL(mMoviePage, responseObj, "text/html", "UTF-8", null);
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e instanceof ServerOpenrecUtils.NetworkException && ((ServerOpenrecUtils.NetworkException)e).openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                            getClearUserStatus(e.getMessage());
                        } else {
                            mWebViewMoviePage.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Flattens the Header array into the map that WebView.loadUrl takes; when a name repeats, the
     * last value wins.
     */
    private Map<String, String> makeAdditionalHeaders(LoginUserInfo loginUserInfo) {
        Header[] additionalHeader = ServerOpenrecUtils.getAdditionalHeader(getApplicationContext(), loginUserInfo);

        Map<String, String> headerMap = new HashMap<String, String>();

        for (Header header : additionalHeader) {
            headerMap.put(header.getName(), header.getValue());
        }

        return headerMap;
    }

    private void changeIcon(final String imagePath) {
        LOGD(TAG, "changeIcon");
        String image = encodeToBase64(imagePath);
        updateIconFile(image);
    }

    /**
     * Decodes the picked file and re-encodes it as JPEG at quality 100. Base64.DEFAULT wraps
     * lines, so the returned string contains newlines.
     */
    private String encodeToBase64(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * アイコン画像をサーバへ送信する.
     *
     * @param icon base64文字列
     */
    private void updateIconFile(final String icon) {
        // Uploads on a background thread and handles the result on the UI thread. Only a
        // cleared-account status is kept in mErrorMessage; other network errors are only logged.
        try {
            new AsyncTask<Void, Void, Void>() {
                private String mErrorMessage = null;

                @Override
                protected Void doInBackground(Void... params) {
                    LOGD(TAG, "updateIconFile:doInBackground");
                    try {
                        ServerOpenrecUtils.updateUserIcon(getApplicationContext(), icon);
                    } catch (ServerOpenrecUtils.NetworkException e) {
                        if (e.openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                            mErrorMessage = e.getMessage();
                        } else {
                            LOGE(TAG, e);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // With no error, the page is told to refresh its icon. With one, the same
                    // logout as getClearUserStatus runs and the message is shown.
                    if (TextUtils.isEmpty(mErrorMessage)) {
                        LOGD(TAG, "updateIconFile:onPostExecute");
                        mWebViewMyPage.loadUrl(JAVA_CHANGE_ICON_SCRIPT);
                    } else {
                        //コールバックの結果を受け取ったらクリアする。
                        Context openrecContext = getApplicationContext();
                        PreferencesUtils.clearSharedSettings(openrecContext);
                        PreferencesUtils.clearUserInfo(openrecContext);
                        LoginUserInfo.clearInstance();
                        showClearedAccountAlertDialog(mErrorMessage);
                        mErrorMessage = null;
                    }
                }

            }.execute();
        } catch (Exception e) {
            LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * Posts to the UI thread so worker threads such as tryAuth's can call it; the result always
     * goes to the my-page view.
     */
    private void notifySnsConnectResult(final String sns, final boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String flg;
                if (result) {
                    flg = "1";
                } else {
                    flg = "0";
                }

                String script = String.format(Locale.ENGLISH, JAVA_SNS_CONNECT_RESULT_SCRIPT, sns, flg);
                mWebViewMyPage.loadUrl(script);
            }
        });
    }

    /**
     * バックキー押下時のジャンプしたくないページを飛ばす
     *
     * @param webView タッチ判断対象WebView
     * @return ページ遷移済みの場合true
     */
    private static boolean goBack(WebView webView) {
        // Steps back one entry at a time and stops on the first usable one, checking each entry
        // against a history snapshot taken before moving. At index 3, with entry 2 an asset page
        // and entry 1 an http page, it goes back twice and returns true. If no entry is usable it
        // returns false, having stepped back to entry 0.
        if (null != webView && webView.canGoBack()) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            int currentPage = webBackForwardList.getCurrentIndex();

            // 一ページ前から順に確認していく。
            for (int i = currentPage - 1; i >= 0; --i) {
                // 一つ前に戻る
                webView.goBack();

                WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(i);
                if (enableHistoryItem(webHistoryItem)) {
                    // 戻るリストの中で有効な位置に戻れたら終り。
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 復元する履歴を選別する.
     *
     * @param webHistoryItem 履歴要素
     * @return 履歴として利用するか
     */
    private static boolean enableHistoryItem(WebHistoryItem webHistoryItem) {

        // ローカルのassetページはスキップする。
        if (webHistoryItem.getUrl().startsWith(LOCAL_PAGE)) {
            return false;
        }

        // オリジナル URL が https または http の場合、履歴として利用する。
        String originalUrl = webHistoryItem.getOriginalUrl();
        // The original URL is checked, not the current one, so an entry is kept when its first
        // request was http or https.
        if (originalUrl.startsWith(WEB_ORIGINAL_START_HTTPS) || originalUrl.startsWith(WEB_ORIGINAL_START_HTTP)) {
            return true;
        }

        // http以外なのでスキップする。
        return false;
    }

    /**
     * Shows and hides the header by sliding the content view when either web view reports a touch
     * state change. setTitleBar must run first: it records the heights the animations use and
     * fixes the content height so hiding can shrink it back.
     */
    private static class OnWebTouchEventCallback implements TouchDispatchWebView.OnTouchEventCallback {

        private View mContent = null;

        private View mTitle = null;

        private boolean mIsShowing = false;

        private int mTitleHeight = 0;
        private int mMiniContentHeight = 0;
        private int mMaxContentHeight = 0;

        public void setTitleBar(View contentView, View title) {
            mContent = contentView;
            mTitle = title;
            mTitleHeight = title.getHeight();
            // A negative height means match_parent or wrap_content. The content is fixed at its
            // measured height plus the header height; for example, 1000 px of content with a 120
            // px header gives 1120 px.
            if (contentView.getLayoutParams().height < 0) {
                mMiniContentHeight = contentView.getHeight();
                mMaxContentHeight = mMiniContentHeight + mTitleHeight;
                //height is match_parent or wrap_content
                //change height
                contentView.getLayoutParams().height = mMaxContentHeight;
                contentView.getParent().requestLayout();
            }
        }

        public void setShowing(boolean isShowing) {
            mIsShowing = isShowing;
        }

        /**
         * false shows the header and true hides it. Each branch acts only when the state changes,
         * so repeated events start no new animation.
         */
        @Override
        public void onTouchStateChanged(boolean state) {
            LOGD(TAG, "state:" + state);
            if (state == false) { //show
                if (!mIsShowing) {
                    LOGD(TAG, "open animate");
                    mIsShowing = true;
                    // Showing restores the full height and makes the header visible at animation
                    // start, then slides the content from minus the header height to 0 over 300
                    // ms.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mContent, "translationY", -mTitleHeight, 0f);
                    objectAnimator.setDuration(300);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mContent.getLayoutParams().height = mMaxContentHeight;
                            mTitle.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mContent.setTranslationY(0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    objectAnimator.start();
                }

            } else { //hide
                if (mIsShowing) {
                    LOGD(TAG, "close animate");
                    // Hiding slides the content up by the header height. At the end it hides the
                    // header, resets the translation and shrinks the height to the measured
                    // content height. mIsShowing is cleared as soon as the animation starts.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mContent, "translationY", 0f, -mTitleHeight);
                    objectAnimator.setDuration(300);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mTitle.setVisibility(View.GONE);
                            mContent.setTranslationY(0f);
                            mContent.getLayoutParams().height = mMiniContentHeight;
                            mContent.getParent().requestLayout();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    objectAnimator.start();
                    mIsShowing = false;
                }
            }
        }
    }
}
