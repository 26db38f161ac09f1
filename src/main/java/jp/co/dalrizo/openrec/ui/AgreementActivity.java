/*
 * Shows a terms page in a WebView and records the user's acceptance in preferences, then closes
 * with RESULT_OK, or with RESULT_CANCELED if the user backs out. onCreate reads the nico flag,
 * builds the layout with the accept button disabled, and starts LoadUrlAndGetLoginUserInfoTask.
 * That task loads login info off the main thread and, for the OPENREC agreement, collects extra
 * request headers. Its onPostExecute passes the info to AgreementWebViewClient and loads the
 * policy page, the nico rule URL, or the local 404 page. The accept button is switched on only
 * from onPageFinished for a page other than the 404 page; load errors and the reload link lead
 * back to the 404 page or a new task.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.LoginUserInfo;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

import org.apache.http.Header;

public class AgreementActivity extends Activity{

    /**
     * ログ用のタグ
     */
    private static final String TAG = "AgreementActivity";

    /**
     * アクティビティ呼び出し時のリクエスト用エクストラ名
     */
    private static final String ACTIVITY_AGREEMENT_TYPE_REQUEST = "agreement_type_request";

    /** Webview */
    private WebView mWebView;

    /** 404ページ URL */
    private static final String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html?lang=";

    /**
     * A link starting with this prefix is caught in shouldOverrideUrlLoading and reruns the load
     * task instead of navigating.
     */
    private static final String RELOAD_PAGE = "file:///android_asset/reloadPage";

    /** ニコニコアグリーメントかどうか */
    private boolean mIsNicoAgree = false;

    /** WebViewClient */
    private AgreementWebViewClient mWebViewClient = null;

    /** 非同期でWebViewの初期化とユーザー情報を取得 */
    private LoadUrlAndGetLoginUserInfoTask mLoadUrlAndGetLoginUserInfoTask = null;

    /**
     * アクティビティ呼び出し用Intentの生成
     * @param nicoAgree ニコニコアグリーメント要求の場合はtrue
     */
    public static Intent createIntent(Context context, boolean nicoAgree) {
        Intent intent = new Intent(context, AgreementActivity.class);
        // onCreate reads this extra with a default of false, so an Intent built without it shows
        // the OPENREC agreement.
        intent.putExtra(ACTIVITY_AGREEMENT_TYPE_REQUEST, nicoAgree);
        return intent;
    }

    // --------------------------------------------------------------------------------------
    // Override methods
    // --------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.refreshLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setRotation runs before the layout is chosen, so the isLandscape check below sees the
        // orientation this call sets up.
        ActivityRotationUtil.setRotation(this);
        LocaleUtils.refreshLocale(this);

        // Intentからリクエストの取得
        mIsNicoAgree = getIntent().getBooleanExtra(ACTIVITY_AGREEMENT_TYPE_REQUEST, false);

        // Viewの構築
        if(ActivityRotationUtil.isLandscape(this)) {
            setContentView(R.layout.openrec_activity_agreement_land);
        } else {
            setContentView(R.layout.openrec_activity_agreement);
        }

        // カラーの適用
        applyPalette();

        // Only the nico agreement replaces the title; otherwise the layout's own title text stays.
        if(mIsNicoAgree) {
            TextView title = (TextView) findViewById(R.id.agreement_title_text);
            title.setText(getString(R.string.openrec_nico_agreement_title));
        }

        // 承諾ボタンの設定 ------------------------------------------------
        TextView agreementYes = (TextView) findViewById(R.id.agreement_yes);
        // Stays disabled until onPageFinished reports a page other than the 404 page, so terms
        // that never loaded cannot be accepted.
        agreementYes.setEnabled(false);
        agreementYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only one flag is written per accept: with nico=true, only setAgreementNico is
                // called and the OPENREC flag keeps whatever value it had.
                if ( !mIsNicoAgree ) {

                    // Preference に True を書き込み
                    PreferencesUtils.setAgreementOpenrec(getApplicationContext(), true);

                } else {

                    // Preferenceにニコニコアグリーメント承諾Flagを書き込み
                    PreferencesUtils.setAgreementNico(getApplicationContext(), true);

                }

                // アクティビティの終了
                Intent intent = new Intent();
                // The result intent carries no data; the caller learns what was accepted from the
                // preference written above.
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.openrec_activity_close_enter, R.anim.openrec_activity_close_exit);

            }
        });

        // キャンセルボタンの設定 ------------------------------------------------
        ImageView agreementNo = (ImageView) findViewById(R.id.agreement_no);

        agreementNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // アクティビティの終了
                Intent intent = new Intent();
                // Cancelling writes no preference, so an earlier acceptance flag is neither set
                // nor cleared.
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.openrec_activity_close_enter, R.anim.openrec_activity_close_exit);

            }
        });

        // WebViewの設定 ------------------------------------------------
        mWebView = (WebView) findViewById(R.id.agreement_view);
        // The client starts with no user info; onPostExecute supplies it later. While it is null,
        // cancelNotFoundPage only picks the 404 URL when the network is down.
        mWebViewClient = new AgreementWebViewClient(null);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setBuiltInZoomControls(false);

        // webviewのデータロード
        webViewPrepare();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is stopped, detached from its clients and destroyed, so no page events reach
        // the client once the activity is gone.
        destroyWebView(mWebView);
    }

    // --------------------------------------------------------------------------------------
    // Privates
    // --------------------------------------------------------------------------------------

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

    /**
     * openrecページ用の色設定を適用する
     */
    private void applyPalette() {
        // 全体背景色の適用
        if(FileUtils.isResourceExists(this, "myOpenrecBackgroundColor", "color")) {
            // Colors and drawables are looked up by name at runtime; when a resource is absent the
            // layout's defaults are kept.
            findViewById(R.id.agreement_root).setBackgroundColor(getResources().getColor(
                    FileUtils.getResourceId(this, "myOpenrecBackgroundColor", "color")));
        }

        // テキストカラー適用
        if(FileUtils.isResourceExists(this, "myOpenrecTextColor", "color")) {
            int resId = FileUtils.getResourceId(this, "myOpenrecTextColor", "color");
            TextView agreementText = (TextView) findViewById(R.id.agreement_title_text);
            agreementText.setTextColor(getResources().getColor(resId));
            
            TextView agreementYesText = (TextView) findViewById(R.id.agreement_yes);
            // Enabled state uses the configured text color and disabled state a half-transparent
            // white, so the accept button looks dimmed until a page finishes loading.
            ColorStateList colorStateList = new ColorStateList(
                       new int[][] {
                           new int[] { android.R.attr.state_enabled },
                           new int[] { -android.R.attr.state_enabled },
                       },
                       new int[] {
                           getResources().getColor(resId),
                           Color.parseColor("#80ffffff")
                       });
            agreementYesText.setTextColor(colorStateList);
        }

        // キャンセルボタンの色・サイズを適用
        if(FileUtils.isResourceExists(this, "my_openrec_terms_cancel", "drawable")) {
            ImageView agreement_no = (ImageView) findViewById(R.id.agreement_no);
            agreement_no.setImageDrawable(getResources().getDrawable(
                    FileUtils.getResourceId(this, "my_openrec_terms_cancel", "drawable")));
            // The custom cancel icon is drawn at 1.5 times its size around the view's pivot.
            agreement_no.setScaleX(1.5f);
            agreement_no.setScaleY(1.5f);            
        }
    }

    /**
     * Browser404NotFoundPageのロード
     */
    private void loadNotFoundPage() {
        // The language is appended as the lang query value. The accept button is disabled again
        // because onPageFinished never enables it for URLs starting with NOT_FOUND_PAGE.
        mWebView.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext()));
        findViewById(R.id.agreement_yes).setEnabled(false);
    }

    /**
     * ページのロード中に読み込まれたURLを404ページに差し替えるかを判定する
     * @param info
     * @param loadingUrl
     * @return
     */
    private String cancelNotFoundPage(LoginUserInfo info, String loadingUrl) {

        // 404ページだった場合はそのまま返す
        if(loadingUrl.startsWith(NOT_FOUND_PAGE)) {
            // Checks run in order: a URL already on the 404 page comes back as is, then being
            // offline gives the 404 URL, then any non-null user info gives the 404 URL. Example:
            // online with info null, an https page URL is returned unchanged.
            return loadingUrl;
        }

        // ネットワークが繋がっていないのに404ページでないページが読み込まれそうになっていた場合
        if(!Connectivity.networkCheck(this)) {
            return NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext());
        }

        // ユーザー情報がある状態で404ページでないページが読み込まれそうになっていた場合
        if(info != null) {
            return NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getApplicationContext());
        }

        // 上記以外の場合は、読み込みを行う
        return loadingUrl;
    }

    /**
     * The null check allows only one task at a time; onPostExecute clears the field, so a reload
     * link tapped while a task is pending does nothing.
     */
    private void webViewPrepare() {

        try {

            if(mLoadUrlAndGetLoginUserInfoTask == null) {
                mLoadUrlAndGetLoginUserInfoTask = new LoadUrlAndGetLoginUserInfoTask();
                mLoadUrlAndGetLoginUserInfoTask.execute();
            }

        } catch(Exception e) {
            // A failure while starting the task is only logged, and the page stays as it is.
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    // --------------------------------------------------------------------------------------
    // Private inner class
    // --------------------------------------------------------------------------------------

    /**
     * Client
     */
    private class AgreementWebViewClient extends WebViewClient {

        /**
         * ページ判定に使うユーザ情報
         */
        private LoginUserInfo mInfo;

        /**
         * コンストラクタ
         * @param info ユーザ情報
         */
        public AgreementWebViewClient(LoginUserInfo info) {
            mInfo = info;
        }

        /** ページ判定に使うユーザ情報の変更 */
        public void setLoginUserInfo ( LoginUserInfo info ) {
            // Called from onPostExecute with the task's result, which may be null.
            mInfo = info;
        }

        /**
         * ページ読み込み開始
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The URL passed on is the one chosen by cancelNotFoundPage from the current user
            // info.
            super.onPageStarted(view, cancelNotFoundPage(mInfo, url), favicon);
        }

        /**
         * 読み込みエラー時は404ページを表示
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, 
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error replaces the page with the local 404 page and disables the accept
            // button.
            loadNotFoundPage();
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldLoad = false;
            // Returning true stops the WebView from opening the asset URL itself; the task then
            // loads the target page again.
            if (url.startsWith(RELOAD_PAGE)) {
                
                // reload
                shouldLoad = true;
                webViewPrepare();
                
            } else {
                // Other URLs get the default handling, which lets the WebView load them.
                shouldLoad = super.shouldOverrideUrlLoading(view, url);
            }
            
            return shouldLoad;
        }
        
        /** 読み込み完了のページ*/
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Finishing the 404 page leaves the accept button disabled.
            if(!url.startsWith(NOT_FOUND_PAGE)) {
                findViewById(R.id.agreement_yes).setEnabled(true);
            }
        }
    }

    /** ユーザー情報取得後にURLのロード */
    private class LoadUrlAndGetLoginUserInfoTask extends AsyncTask<Void, Void, LoginUserInfo> {

        /**
         * Written in doInBackground and read and cleared in onPostExecute; AsyncTask makes the
         * background write visible there. It stays null for the nico agreement, which picks the
         * URL below.
         */
        Map<String, String> mHeaders = null;

        @Override
        protected LoginUserInfo doInBackground(Void... arg0) {
            LoginUserInfo info = null;

            try {

                // Both catch blocks turn any failure into a null result, which onPostExecute
                // answers with the 404 page.
                info = LoginUserInfo.getInstanceAndLoad(getApplicationContext());

                // Extra headers are only built for the OPENREC policy page; the nico rule URL is
                // loaded without them.
                if(!mIsNicoAgree) {
                    Header[] header = ServerOpenrecUtils.getAdditionalHeader(getApplicationContext());
                    Map<String, String> headers = new HashMap<String, String>();
                    for(Header aHeader : header) {
                        // Headers are keyed by name, so for duplicate names only the last value is
                        // kept.
                        headers.put(aHeader.getName(), aHeader.getValue());
                    }

                    mHeaders = headers;
                }

            } catch(ServerOpenrecUtils.NetworkException e) {

                info = null;

            } catch(Exception e) { 

                info = null;

            }

            return info;
        }

        @Override
        protected void onPostExecute(LoginUserInfo result) {
            // The info is handed over before any load, so onPageStarted for the next page already
            // sees it.
            mWebViewClient.setLoginUserInfo(result);
            // A null result or a lost connection shows the 404 page. Clearing the field lets the
            // reload link start a fresh task.
            if ( result == null || !Connectivity.networkCheck(AgreementActivity.this) ) {
                loadNotFoundPage();
                mLoadUrlAndGetLoginUserInfoTask = null;
            } else {
                if(mHeaders != null) {

                    Map<String, String> headers = mHeaders;
                    // The field is cleared so each header map is used for a single load.
                    mHeaders = null;

                    // The policy URL is the host string resource with "policy_view" appended.
                    mWebView.loadUrl(getString(R.string.openrec_api_host) + "policy_view", headers);

                } else {

                    // The nico rule URL comes from a string resource looked up by name.
                    mWebView.loadUrl(getString(FileUtils.getResourceId(AgreementActivity.this, "openrec_nico_rule_url", "string")));

                }
                mLoadUrlAndGetLoginUserInfoTask = null;
            }
        }
    }

}
