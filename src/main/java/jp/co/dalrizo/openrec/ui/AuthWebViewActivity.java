package jp.co.dalrizo.openrec.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.PreferencesUtils;

/**
 *
 * ニコニコ認証用ウェブビューアクティビティ
 */
public class AuthWebViewActivity extends Activity{

    // Activity からセットされるニコニコ認証のコールバックURL
    private static final String EXTRA_NICO_CALLBACK_URL = "nico_callback_url";
    /**
     * Extra key for the URL that the WebView loads first.
     */
    private static final String EXTRA_LOAD_URL = "data";

    /**
     * Variables
     */
    private String mAuthCodeUrl = null;

    // WebView
    private WebView mWebView = null;

    // ActionBar Component
    private ImageView mBackButton;
    private TextView mTitleText;

    // Loading component
    private LoadingFragment mLoadingFragment;

    /**
     * Opens the screen for a result: RESULT_OK only when the callback URL is reached; closing it
     * any other way leaves the default RESULT_CANCELED.
     */
    public static void startAuthWebViewActivity(Activity activity, String nicoCallbackUrl, String url, int requestCode) {
        Intent intent = new Intent(activity, AuthWebViewActivity.class);
        intent.putExtra(EXTRA_NICO_CALLBACK_URL, nicoCallbackUrl);
        intent.putExtra(EXTRA_LOAD_URL, url);

        activity.startActivityForResult(intent, requestCode);
    }

    // --------------------------------------------------------------------------
    // override methods
    // --------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.refreshLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRotationUtil.setRotation(this);
        // Runs before setContentView and assigns mTitleText and mBackButton, which onCreate and
        // onResume use; both are only assigned when an action bar exists.
        setActionBarSetting();

        setContentView(R.layout.openrec_activity_auth_webview);

        mLoadingFragment = new LoadingFragment();

        // The WebView is created in code and added to the wrapper layout, not inflated from XML.
        WebView webview = new WebView(this);
        mWebView = webview;
        LinearLayout ll = (LinearLayout)findViewById(R.id.wrapper);
        ll.addView(webview);
        // The loading overlay is added before the first load and removed in onPageFinished.
        showLoading();

        // mWebViewClient is a field initializer, so it already exists when onCreate runs.
        webview.setWebViewClient(mWebViewClient);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setBuiltInZoomControls(false);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded and mAuthCodeUrl stays null.
        if (bundle != null) {
            // 判定用のコールバックを取得
            mAuthCodeUrl = bundle.getString(EXTRA_NICO_CALLBACK_URL);
            String htmlString = bundle.getString(EXTRA_LOAD_URL);
            webview.loadUrl(htmlString);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set on every resume, not only at creation.
        mTitleText.setText(getString(R.string.openrec_nico_agreement_title));
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish gives the close animation to every way out: the back button and the
        // callback match.
        overridePendingTransition(R.anim.openrec_activity_close_enter, R.anim.openrec_activity_close_exit);
    }
    // --------------------------------------------------------------------------
    // private methods
    // --------------------------------------------------------------------------

    /**
     * ActionBarの適用
     */
    private void setActionBarSetting() {
        // ActionBarの取得
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {

            // ActoinBarのパラメータ設定
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            // ActionBarのCustum ViewをLoadし、適用
            actionBar.setCustomView(R.layout.openrec_action_bar_view);
            actionBar.setDisplayShowCustomEnabled(true);

            // ActionBar 子Componentの取得
            mTitleText = (TextView)actionBar.getCustomView().findViewById(R.id.action_bar_title_text);
            mBackButton = (ImageView)actionBar.getCustomView().findViewById(R.id.action_bar_back_button);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView(mWebView);
    }

    /**
     * WebView解放
     * @param webView
     */
    private void destroyWebView(WebView webView) {
        if(webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
    }

    private void showLoading() {
        // The mode is set before the fragment is added, so the overlay shows the web-loading
        // style.
        mLoadingFragment.setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.webview_loading, mLoadingFragment);
        ft.commit();
    }

    private void hideLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // onPageFinished runs for each page, so this can be called after the overlay is already
        // gone.
        ft.remove(mLoadingFragment);
        // The page may finish loading after the state was saved; the overlay need not be restored.
        ft.commitAllowingStateLoss();
    }

    // --------------------------------------------------------------------------
    // Privates
    // --------------------------------------------------------------------------

    /**
     * WebViewClient
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // ローディング終了
            hideLoading();

            //セッション情報をストレージに保存します
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.LOGD("WEBVIEW:url changed", url);
            boolean result;
            // Prefix match: with callback X, a URL such as X?code=... matches, and the whole URL,
            // query included, is stored as the auth code.
            if(url.startsWith(mAuthCodeUrl)) {
                // 認証後のcodeを保存しておきます
                PreferencesUtils.setNicoAuthCode(getApplicationContext(), url);
                // Returning true keeps the WebView from loading the callback URL itself.
                setResult(RESULT_OK);
                finish();
                result = true;
            } else {
                // Any other URL gets the default handling, which lets the WebView load it.
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }
    };

}
