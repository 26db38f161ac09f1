package jp.co.dalrizo.openrec.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.ui.widget.PlayFullScreenVideoView;
import jp.co.dalrizo.openrec.ui.widget.TouchDispatchWebView;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.LoginUserInfo;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

import org.apache.http.Header;

/**
 * Created through newInstance, which stores the URL in the arguments that onCreateDialog reads and
 * makes the dialog non-cancelable, so the back key reaches the dialog's key listener instead of
 * dismissing it.
 */
public class TabWebFragment extends DialogFragment{
    private static final String                         TAG = TabWebFragment.class.getName();

    private static final String                         EXTRA_URL = "url";

    /**
     * Prefix of every bundled asset page; failures of such pages are not remembered for retry, and
     * history entries with it are skipped by back and forward.
     */
    private static final String LOCAL_PAGE = "file:///android_asset/";

    /**
     * Ends in "?lang=" so callers append the accept-language value, e.g. a value "en" gives
     * ".../openrec_404.html?lang=en".
     */
    private static final String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html?lang=";
    /**
     * Any link that starts with this prefix is treated by shouldOverrideUrlLoading as a retry
     * request, not loaded.
     */
    private static final String RELOAD_PAGE = "file:///android_asset/reloadPage";

    /**
     * Shared prefix of all the link constants below; the more specific prefixes are tested first,
     * and any other URL with this prefix is consumed without action.
     */
    private static final String SCHEMA = "schema://";
    private static final String SCHEMA_CLEAR_USER = "schema://openrec_user_clear";
    private static final String SCHEMA_OPEN_EXTERNAL_BROWSER = "schema://openrec_open_in_browser";
    private static final String KEY_CLEARED_USER_MESSAGE = "message";
    private static final String KEY_EXTERNAL_BROWSER_URL = "url";
    private static final String SCHEMA_CLOSE_WINDOW = "schema://openrec_close_webview";
    private static final String SCHEMA_USER_PROFILE = "schema://openrec_user_profile";
    private static final String SCHEMA_NATIVE_PLAYER = "schema://openrec_native_player";
    /**
     * Both player prefixes go to the same branch and build the same MovieState.
     */
    private static final String SCHEMA_NATIVE_PLAYER_V29 = "schema://openrec_android_player";
    private static final String SCHEMA_SHOW_VIDEO = "schema://show_url";
    private static final String SCHEMA_ONE_STREAM = "schema://one_stream";

    /**
     * Used to decide whether a history item's original URL counts as a real web page.
     */
    private static final String WEB_ORIGINAL_START_HTTPS = "https://";
    private static final String WEB_ORIGINAL_START_HTTP = "http://";

    private TouchDispatchWebView                        mWebViewOnestream;
    private ImageView mBackButton;
    private LinearLayout                                mTabBar;
    private ImageView                                   mWebBackButton;
    private ImageView                                   mWebNextButton;
    /**
     * Non-null exactly while a fullscreen video is shown; onBackPressed and onPause branch on it.
     */
    private PlayFullScreenVideoView                     mPlayFullScreenVideoView = null;
    private FrameLayout mFullScreenContainer;
    /**
     * One instance is shared: the layout listener gives it the tab bar, and the prepare task
     * attaches it to the web view.
     */
    private OnWebTouchEventCallback mWebOnTouchEventCallback = new OnWebTouchEventCallback   ();
    /**
     * Last player request, kept so onPause can save the position and onResume can reopen the
     * player.
     */
    private MovieState mMovieState;

    /**
     * Holds the values read from a player link's query; missing or non-numeric ints become 0 and
     * missing strings become null.
     */
    public static class MovieState {
        public String videoUrl;
        public int videoWidth;
        public int videoHeight;
        public int videoPosition;
        public String faceUrl;
        public int faceWidth;
        public int faceHeight;
        public String voiceUrl;
        public boolean shouldShowOnResume = false;

        public MovieState(String url) {
            Uri uri = Uri.parse(url);
            videoUrl = getDecodedStringParam(uri, "url");
            faceUrl = getDecodedStringParam(uri, "facecam_url");
            voiceUrl = getDecodedStringParam(uri, "voice_url");
            videoWidth = getDecodedIntParam(uri, "video_width");
            videoHeight = getDecodedIntParam(uri, "video_height");
            // If either video_width or video_height is absent or 0, both are read again from width
            // and height, e.g. "?width=640&height=360" gives 640 by 360.
            if (videoWidth == 0 || videoHeight == 0) {
                videoWidth = getDecodedIntParam(uri, "width");
                videoHeight = getDecodedIntParam(uri, "height");
            }
            faceWidth = getDecodedIntParam(uri, "face_width");
            // The height is read from the key "face_hight" as written.
            faceHeight = getDecodedIntParam(uri, "face_hight");
        }
    }

    /**
     * Slides the tab bar by translationY between 0 and its height; mIsShowing keeps it from
     * animating twice in the same direction.
     */
    private static class OnWebTouchEventCallback implements TouchDispatchWebView.OnTouchEventCallback{
        private View mTabBar = null;
        private boolean mIsShowing = false;
        /**
         * Y and height recorded by setTabBar once the bar has been laid out; both stay 0 until
         * then.
         */
        private float mTabBarY = 0;
        private int mTabBarHeight = 0;
        public OnWebTouchEventCallback(){
        }

        /**
         * Called from a global layout listener that is never removed, so the recorded Y and height
         * are refreshed on every layout pass.
         */
        public void setTabBar(View tabBar){
            mTabBar = tabBar;
            mTabBarY = tabBar.getY();
            mTabBarHeight = tabBar.getHeight();
        }

        public void setShowing(boolean isShowing){
            mIsShowing = isShowing;
        }

        @Override
        public void onTouchStateChanged(boolean state){
            LogUtils.LOGD(TAG, "state:" + state);
            if (mTabBar == null){
                return;
            }
            if (state == false){
                if (mIsShowing == false){
                    //OPEN TABBAR
                    mTabBar.setY(mTabBarY);
                    LogUtils.LOGD(TAG, "open animate");
                    mIsShowing = true;
                    // Starts one bar height below its rest position and slides up to it over 300
                    // ms.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mTabBar, "translationY", mTabBarHeight, 0);
                    objectAnimator.setDuration(300).start();
                }
            } else {
                if (mIsShowing == true){
                    //HIDE TABBAR
                    mTabBar.setY(mTabBarY);
                    LogUtils.LOGD(TAG, "close animate");
                    // Reverse of the show animation: slides from rest down by one bar height,
                    // leaving the bar moved out of place.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mTabBar, "translationY", 0, mTabBarHeight);
                    objectAnimator.setDuration(300).start();
                    mIsShowing = false;
                }
            }

        }

    }

    public static TabWebFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);

        TabWebFragment fragment = new TabWebFragment();
        fragment.setArguments(args);
        fragment.setCancelable(false);

        return fragment;
    }

    /**
     * Loads directly, without the login step or extra headers; the web view only exists after
     * onCreateDialog has run.
     */
    public void showWebPage(String url){
        mWebViewOnestream.loadUrl(url);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreateView");

        LocaleUtils.refreshLocale(getActivity());

        final String url = getArguments().getString(EXTRA_URL);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.openrec_fragment_tab_web, null);

        mTabBar = (LinearLayout)v.findViewById(R.id.tab_web_fragment_tab_bg);
        mTabBar.setVisibility(View.VISIBLE);
        // The bar's position and height are only known after layout, so they are handed to the
        // touch callback from this listener.
        ViewTreeObserver observer = mTabBar.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            public void onGlobalLayout() {
                mWebOnTouchEventCallback.setTabBar(mTabBar);
            }
        });

        mWebViewOnestream = (TouchDispatchWebView) v.findViewById(R.id.tab_web_fragment_web_view);

        mBackButton = (ImageView) v.findViewById(R.id.tab_web_fragment_button_close);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button finishes the hosting activity, not just this dialog.
                getActivity().finish();
            }
        });

        //show status bar while the text selection action mode is active
        mWebViewOnestream.setListener(new TouchDispatchWebView.TouchDispatchWebViewListener() {
            @Override
            public void onCreateActionMode() {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onDestroyActionMode() {
                getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        mWebBackButton = (ImageView) v.findViewById(R.id.tab_web_fragment_button_back);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the filtering goBack, so asset and non-web entries are stepped over.
                goBack(mWebViewOnestream);
            }
        });
        mWebNextButton = (ImageView) v.findViewById(R.id.tab_web_fragment_button_next);
        mWebNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward(mWebViewOnestream);
            }
        });
        // Starts as showing to match the VISIBLE bar, so the first true touch state hides it.
        mWebOnTouchEventCallback.setShowing(true);

        mFullScreenContainer = (FrameLayout) v.findViewById(R.id.tab_web_fragment_full_screen_container);

        applyPalette(v.getContext(), mTabBar, mWebBackButton, mWebNextButton);
        // The load is asynchronous: the web view gets its clients and URL only when the prepare
        // task finishes.
        webviewPrepare(url);

        Dialog dialog = new Dialog(getActivity(), R.style.OpenrecFullscreenFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        // Fullscreen here matches the action mode listener, which clears the flag and adds it
        // back.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Every back key event is consumed, down and up, but onBackPressed runs only on UP so one
        // press acts once; other keys return false and pass on.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = true;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            onBackPressed();
                        }
                        break;

                    default:
                        result = false;
                        break;
                }

                return result;
            }
        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // A dim amount of 0 keeps the activity behind from being darkened.
        params.dimAmount = 0f;
        dialog.getWindow().setAttributes(params);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebViewOnestream != null) {
            mWebViewOnestream.onResume();
        }
        if (mMovieState != null && mMovieState.shouldShowOnResume) {
            showFullscreenVideo(mMovieState);
            mMovieState.shouldShowOnResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebViewOnestream != null) {
            mWebViewOnestream.onPause();
        }
        if (mPlayFullScreenVideoView != null) {
            // The position is stored in the same MovieState that onResume passes back to
            // showFullscreenVideo.
            mMovieState.videoPosition = mPlayFullScreenVideoView.getVideoPosition();
            mPlayFullScreenVideoView.stopVideo();
            mMovieState.shouldShowOnResume = true;
        }
    }

    /**
     * Returns whether back was handled: an open video is closed first; otherwise the web view
     * steps back to the previous web page and the activity finishes when none is left; false only
     * after the web view is destroyed.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if(mPlayFullScreenVideoView != null){
            hideFullscreenVideo();
        } else if(mWebViewOnestream != null){
            if(goBack(mWebViewOnestream)==false){
                getActivity().finish();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Optional look overrides found by drawable name; each is applied only when its named drawable
     * exists, otherwise the layout's own backgrounds stay.
     */
    private static void applyPalette(Context context, View tabBar,
            View tabButtonBack, View tabButtonNext) {
        Resources res = context.getResources();

        if (FileUtils.isResourceExists(context, "my_openrec_play_video_footer", "drawable")) {
            tabBar.setBackground(res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_footer", "drawable")));
        }
        if (FileUtils.isResourceExists(context, "my_openrec_play_video_goback_disable", "drawable")) {
            StateListDrawable states = new StateListDrawable();
            // The activated state shows the enable drawable and the non-activated state the
            // disable one, matching setBackNextEnabled.
            states.addState(new int[] {android.R.attr.state_activated},
                    res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_goback_enable", "drawable")));
            states.addState(new int[] {-android.R.attr.state_activated},
                    res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_goback_disable", "drawable")));
            tabButtonBack.setBackground(states);
        }
        if (FileUtils.isResourceExists(context, "my_openrec_play_video_goforward_disable", "drawable")) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_activated},
                    res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_goforward_enable", "drawable")));
            states.addState(new int[] {-android.R.attr.state_activated},
                    res.getDrawable(FileUtils.getResourceId(context, "my_openrec_play_video_goforward_disable", "drawable")));
            tabButtonNext.setBackground(states);
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy");
        super.onDestroy();
        destroyWebView(mWebViewOnestream);
        mWebViewOnestream = null;
    }

    /**
     * Stops loading and detaches both clients before destroy, so page callbacks no longer reach
     * this fragment's clients.
     */
    private void destroyWebView(WebView webView){
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        unregisterForContextMenu(webView);
        webView.destroy();
    }

    /**
     * Also used to retry a failed or current URL; each call starts a new task that reinstalls the
     * clients.
     */
    private void webviewPrepare(String url) {
        try {
            new WebViewPrepareAsyncTask(mWebViewOnestream, url, mWebOnTouchEventCallback).execute();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * A null result means no login info; mErrorMessage is set in the background and read in
     * onPostExecute on the UI thread.
     */
    private class WebViewPrepareAsyncTask extends AsyncTask<Void, Void, LoginUserInfo> {
        private TouchDispatchWebView mWebView;
        private Context mContext;
        private String mUrl;
        private TouchDispatchWebView.OnTouchEventCallback mWebOnTouchEventCallback;
        private String mErrorMessage;

        public WebViewPrepareAsyncTask(TouchDispatchWebView webView, String url, TouchDispatchWebView.OnTouchEventCallback webOnTouchEventCallback) {
            mWebView = webView;
            // The application context is used for the login lookup and the API host string.
            mContext = mWebView.getContext().getApplicationContext();
            mUrl = url;
            mWebOnTouchEventCallback = webOnTouchEventCallback;
            mErrorMessage = null;
        }

        @Override
        protected LoginUserInfo doInBackground(Void... params) {
            LogUtils.LOGD(TAG, "webviewPrepare doInBackground");
            LoginUserInfo lInfo = null;
            try {
                lInfo = LoginUserInfo.getInstance(mContext);
            } catch (ServerOpenrecUtils.NetworkException e) {
                if (e.openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                    mErrorMessage = e.getMessage();
                }
                lInfo = null;
            } catch (Exception e) {
                lInfo = null;
            }
            return lInfo;
        }

        @Override
        protected void onPostExecute(LoginUserInfo loginUserInfo) {
            LogUtils.LOGD(TAG, "webviewPrepare onPostExecute");
            // The window was closed meanwhile: its web view is destroyed and the activity gone.
            if (getActivity() == null) {
                return;
            }
            // The touch callback is attached only now, after the login step.
            mWebView.setOnTouchEventCallback(mWebOnTouchEventCallback);
            if (loginUserInfo != null) {
                LogUtils.LOGD(TAG, "webviewPrepare loginUserInfo!=null");
                Header[] header = ServerOpenrecUtils.getAdditionalHeader(mWebView.getContext().getApplicationContext(), loginUserInfo);
                Map<String, String> headers = new HashMap<>();
                // The user's headers go only to the SDK's own server, not to an outside page.
                if (mUrl.startsWith(mContext.getString(R.string.openrec_api_host))) {
                    for (Header aHeader : header) {
                        headers.put(aHeader.getName(), aHeader.getValue());
                    }
                }

                initializeWebView(mWebView, View.VISIBLE);
                // The header map may be empty, in which case this is a plain load.
                mWebView.loadUrl(mUrl, headers);
            } else {
                if (TextUtils.isEmpty(mErrorMessage)) {
                    LogUtils.LOGD(TAG, "webviewPrepare loginUserInfo==null");
                    initializeWebView(mWebView, View.VISIBLE);
                    // Login info is missing without a cleared-account message, so the not-found
                    // page is shown in the current language.
                    mWebView.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getActivity()));
                } else {
                    showClearedUserAlertDialog(mErrorMessage);
                    // Cleared so the message is not shown twice by the same task.
                    mErrorMessage = null;
                }
            }
        }

        private void initializeWebView(WebView webView, int visible) {
            webView.setWebViewClient(new CustomWebViewClient());
            webView.setWebChromeClient(new CustomWebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // Lets page scripts open windows without a user gesture.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.setVisibility(visible);
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        /**
         * Last non-asset URL that failed, used by the reload link to retry it; null when there is
         * nothing to retry.
         */
        private String mFailingUrl = null;

        public CustomWebViewClient(){
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Button states are refreshed after each page so they reflect only history entries
            // that count as web pages.
            setBackNextEnabled(canGoBack(view), canGoForward(view));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            LogUtils.LOGD("WEBVIEW:onReceivedError", "errorCode:" + errorCode);
            // Failures of asset pages do not overwrite the remembered URL, so a retry targets the
            // real page.
            if (failingUrl.startsWith(LOCAL_PAGE) == false) {
                mFailingUrl = failingUrl;
            }

            // Unsupported-scheme errors do not redirect, so an unknown link scheme leaves the
            // current page in place.
            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                view.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getActivity()));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.LOGD("WEBVIEW:url changed", url);

            Activity activity = getActivity();

            boolean handled = false;
            // On an asset page with a remembered failure, that URL is retried; on an asset page
            // without one, history steps back or the activity finishes; on a real page, the
            // current URL is prepared again with fresh login info and headers.
            if (url.startsWith(RELOAD_PAGE)) {
                String nowUrl = view.getUrl();
                if (nowUrl.startsWith(LOCAL_PAGE)) {
                    if (mFailingUrl != null) {
                        webviewPrepare(mFailingUrl);
                        mFailingUrl = null;
                        handled = true;
                    } else {
                        if (goBack(view) == false) {
                            activity.finish();
                        }
                        handled = true;
                    }
                } else {
                    mFailingUrl = null;
                    webviewPrepare(nowUrl);
                    handled = true;
                }
            } else {

                // Wipes shared settings, stored user info and the cached login, then shows the
                // page's message in an alert or closes the activity when no message is given.
                if (url.startsWith(SCHEMA_CLEAR_USER)) {
                    Uri uri = Uri.parse(url);

                    Context context = activity.getApplicationContext();
                    PreferencesUtils.clearSharedSettings(context);
                    PreferencesUtils.clearUserInfo(context);
                    LoginUserInfo.clearInstance();

                    String clearedUserMessage = uri.getQueryParameter(KEY_CLEARED_USER_MESSAGE);
                    if (!TextUtils.isEmpty(clearedUserMessage)) {
                        showClearedUserAlertDialog(clearedUserMessage);
                    } else {
                        closeActivityOnClearedUser();
                    }

                    handled = true;
                } else if (url.startsWith(SCHEMA_OPEN_EXTERNAL_BROWSER)) {
                    try {
                        Uri uri = Uri.parse(url);
                        String browserUrl = uri.getQueryParameter(KEY_EXTERNAL_BROWSER_URL);
                        if (!TextUtils.isEmpty(browserUrl)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e);
                    }

                    handled = true;
                } else if (url.startsWith(SCHEMA_CLOSE_WINDOW)) {
                    Uri uri = Uri.parse(url);
                    // The refresh query parameter defaults to false when absent.
                    boolean needReload = uri.getBooleanQueryParameter("refresh", false);

                    // Only a TabWebViewActivity host is told to finish; with any other host
                    // nothing happens.
                    if (activity instanceof TabWebViewActivity) {
                        ((TabWebViewActivity)activity).finishOnSchema(needReload);
                    }

                    handled = true;
                } else if (url.startsWith(SCHEMA_USER_PROFILE)) {
                    // Profile links are consumed with no action.
                    handled = true;
                } else if (url.startsWith(SCHEMA_NATIVE_PLAYER_V29) || url.startsWith(SCHEMA_NATIVE_PLAYER)) {
                    // A new MovieState replaces the previous one before the player is shown.
                    mMovieState = new MovieState(url);
                    showFullscreenVideo(mMovieState);
                    handled = true;
                } else if (url.startsWith(SCHEMA_SHOW_VIDEO)) {
                    mMovieState = new MovieState(url);
                    showFullscreenVideo(mMovieState);
                    handled = true;
                } else if(url.startsWith(SCHEMA_ONE_STREAM)){
                    try{
                        Uri uri = Uri.parse(url);
                        // The url parameter is URL-decoded and loaded only when its scheme is http
                        // or https; a missing parameter makes decode throw, which the catch logs.
                        String showUrl = URLDecoder.decode(uri.getQueryParameter("url"),"UTF-8");
                        if (isWebUrl(showUrl)) {
                            view.loadUrl(showUrl);
                        }
                    }catch(Exception e){
                        LogUtils.LOGE(TAG, e);
                    }
                    handled = true;
                } else if (url.startsWith(SCHEMA)) {
                    // Consumes any other link with the schema prefix so the WebView never tries to
                    // load it.
                    handled = true;
                }
            }
            return handled;
        }
    }

    /**
     * Alerts are passed to the base class handling.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        public CustomWebChromeClient() {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Replaces any open player, hides the web view, tab bar and close button, and adds a new
     * player filling the container, centred; the listener lets the player read and set the
     * activity's orientation and close itself.
     */
    public void showFullscreenVideo(MovieState movieState) {
        if (mPlayFullScreenVideoView != null) {
            hideFullscreenVideo();
        }

        mWebViewOnestream.setVisibility(View.GONE);
        mTabBar.setVisibility(View.GONE);
        mBackButton.setVisibility(View.GONE);
        mPlayFullScreenVideoView = new PlayFullScreenVideoView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mPlayFullScreenVideoView.playVideo(movieState, new PlayFullScreenVideoView.Listener() {
            @Override
            public int getOrientation() {
                return getActivity().getRequestedOrientation();
            }

            @Override
            public void requestOrientation(int orientation) {
                Activity activity = getActivity();
                activity.setRequestedOrientation(orientation);
                // The locale is refreshed after each orientation request.
                LocaleUtils.refreshLocale(activity);
            }

            @Override
            public void onClose() {
                hideFullscreenVideo();
            }
        });
        mFullScreenContainer.setVisibility(View.VISIBLE);
        mFullScreenContainer.addView(mPlayFullScreenVideoView, params);
    }

    /**
     * Works when no player is open: it stops one only if present, restores the views, hands
     * orientation back to ActivityRotationUtil, and clears the container and field so
     * onBackPressed and onPause see no video.
     */
    public void hideFullscreenVideo() {
        if (mPlayFullScreenVideoView != null) {
            mPlayFullScreenVideoView.stopVideo();
        }
        mWebViewOnestream.setVisibility(View.VISIBLE);
        mTabBar.setVisibility(View.VISIBLE);
        mBackButton.setVisibility(View.VISIBLE);
        mFullScreenContainer.setVisibility(View.GONE);
        ActivityRotationUtil.setRotation(getActivity());
        mFullScreenContainer.removeAllViews();
        mPlayFullScreenVideoView = null;
    }

    /**
     * The activated flag drives the state list drawables that applyPalette may install.
     */
    public void setBackNextEnabled(boolean isBackEnabled, boolean isNextEnabled) {
        mWebBackButton.setActivated(isBackEnabled);
        mWebNextButton.setActivated(isNextEnabled);
    }

    /**
     * Case-insensitive scheme test; a URL without a scheme gives null and is rejected.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static boolean enableHistoryItem(WebHistoryItem item) {
        if (item.getUrl().startsWith(LOCAL_PAGE)) {
            return false;
        }
        String originalUrl = item.getOriginalUrl();
        return originalUrl.startsWith(WEB_ORIGINAL_START_HTTPS)
                || originalUrl.startsWith(WEB_ORIGINAL_START_HTTP);
    }

    /**
     * Scans from the entry before the current one down to index 0 for an entry that counts.
     */
    private static boolean canGoBack(WebView webView) {
        if (webView != null && webView.canGoBack()) {
            WebBackForwardList list = webView.copyBackForwardList();
            int currentPage = list.getCurrentIndex();
            for (int idx = currentPage - 1; idx >= 0; idx--) {
                WebHistoryItem checkItem = list.getItemAtIndex(idx);
                if (enableHistoryItem(checkItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean canGoForward(WebView webView) {
        if (webView != null && webView.canGoForward()) {
            WebBackForwardList list = webView.copyBackForwardList();
            int currentPage = list.getCurrentIndex();
            for (int idx = currentPage + 1; idx < list.getSize(); idx++) {
                WebHistoryItem checkItem = list.getItemAtIndex(idx);
                if (enableHistoryItem(checkItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Steps back one entry per loop pass and checks the entry at that index; e.g. history [A,
     * not-found, C] at index 2 steps to the not-found entry, skips it, steps to A and returns
     * true. When no entry counts, it has already stepped back to index 0 and returns false.
     */
    private static boolean goBack(WebView webView) {
        if (webView != null && webView.canGoBack()) {
            WebBackForwardList list = webView.copyBackForwardList();
            int currentPage = list.getCurrentIndex();
            for (int idx = currentPage-1; idx >= 0; idx--) {
                webView.goBack();
                WebHistoryItem checkItem = list.getItemAtIndex(idx);
                if (enableHistoryItem(checkItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean goForward(WebView webView) {
        // Checking canGoForward first means the view only moves when an entry that counts lies
        // ahead.
        if (canGoForward(webView)) {
            WebBackForwardList list = webView.copyBackForwardList();
            int currentPage = list.getCurrentIndex();
            for (int idx = currentPage + 1; idx < list.getSize(); idx++) {
                webView.goForward();
                WebHistoryItem checkItem = list.getItemAtIndex(idx);
                if (enableHistoryItem(checkItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread and removes any earlier fragment tagged "alert_dialog" so one alert
     * shows; either button closes the activity.
     */
    private void showClearedUserAlertDialog(final String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(message, 0, true, false);
                    dialog.setListener(new AlertDialogFragment.OnButtonClickListener() {
                        @Override
                        public void onPositiveClick(int requestCode) {
                            closeActivityOnClearedUser();
                        }

                        @Override
                        public void onNegativeClick(int requestCode) {
                            closeActivityOnClearedUser();
                        }
                    });
                    dialog.show(ft, "alert_dialog");
                }
            });
        }
    }

    /**
     * Only a TabWebViewActivity host is finished; with any other host the window stays open.
     */
    private void closeActivityOnClearedUser() {
        Activity activity = getActivity();
        if (activity instanceof TabWebViewActivity) {
            ((TabWebViewActivity)activity).finishOnClearedUser();
        }
    }

    /**
     * The key is URL-encoded before lookup and the value decoded; any exception, including a
     * missing parameter, returns null.
     */
    private static String getDecodedStringParam(Uri data, String key) {
        String param = null;
        try {
            String encodedKey = URLEncoder.encode(key,"UTF-8");
            param = URLDecoder.decode(data.getQueryParameter(encodedKey), "UTF-8");
        } catch (Exception e) {
        }
        return param;
    }

    /**
     * A null or non-numeric value gives 0, e.g. "720" gives 720 and "abc" gives 0, since
     * Integer.valueOf throws NumberFormatException for both null and non-numeric text.
     */
    private static int getDecodedIntParam(Uri data, String key) {
        String strParam = getDecodedStringParam(data, key);
        Integer param = null;
        try {
            param = Integer.valueOf(strParam);
        } catch (NumberFormatException e) {
        }
        return param == null ? 0 : param.intValue();
    }
}
