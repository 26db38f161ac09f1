/*
 * Shows the service's help page in a fixed-width, non-cancelable dialog holding a WebView. Each
 * onResume, and each request for the reload URL prefix, runs webviewPrepare. It fetches the login
 * info in the background, then on the UI thread either loads the help URL with headers built from
 * that login, loads a local not-found page, or closes the dialog and asks PostVideoActivity to
 * show an alert when the server reports a cleared account. Closing re-enables a button on
 * PostVideoActivity, and onDestroy tears the WebView down.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.LoginUserInfo;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

import org.apache.http.Header;

/**
 * ポップアップでWebViewを表示するフラグメント
 */
public class PopUpWebViewFragment extends DialogFragment {

    private static final String TAG = "PopUpWebviewFragment";

    /**
     * Local asset page shown on every failure path; the Accept-Language value from LocaleUtils is
     * appended as the lang query value.
     */
    private static final String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html?lang=";
    /**
     * URLs starting with this prefix are never loaded; shouldOverrideUrlLoading reruns
     * webviewPrepare instead.
     */
    private static final String RELOAD_PAGE = "file:///android_asset/reloadPage";

    private WebView mWebViewSnsHelp;
    /**
     * Set in onCreateView to the openrec_api_host string plus help/contents, and loaded only when
     * login info exists and the network check passes.
     */
    private String mHelpPage = "";
    private View mRootView;
    /**
     * Built from the first successful login lookup and reused by later prepares; null means not
     * yet built.
     */
    private Map<String, String> mHeaders = null;

    public static PopUpWebViewFragment newInstance() {

        PopUpWebViewFragment fragment = new PopUpWebViewFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LocaleUtils.refreshLocale(getActivity());

        mRootView = inflater.inflate(R.layout.openrec_fragment_popup_webview, container, false);

        // Must run after inflation because it looks up views inside mRootView.
        applyPalette();

        // 閉じるボタン
        View view = mRootView.findViewById(R.id.header_return_button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //WebView
        mWebViewSnsHelp = (WebView) mRootView.findViewById(R.id.web_view_help);
        mWebViewSnsHelp.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 再読み込み要求時はWebViewの準備からやり直す
                if (url.startsWith(RELOAD_PAGE)) {

                    Activity activity = getActivity();
                    // Without an attached activity there is nothing to post to, so the URL falls
                    // through to the WebView's default handling.
                    if (activity == null) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webviewPrepare();
                        }
                    });

                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Returning true keeps the WebView from loading the reload URL itself; the false
                // returned by super lets other URLs load normally.
                return true;
            }
        });

        mWebViewSnsHelp.getSettings().setJavaScriptEnabled(true);
        mWebViewSnsHelp.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebViewSnsHelp.getSettings().setBuiltInZoomControls(false);

        mHelpPage = getString(R.string.openrec_api_host) + "help/contents";

        return mRootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        result.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        result.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable: back presses and outside touches do not close the dialog, so the header
        // button's dismiss() is the way out.
        setCancelable(false);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the dialog fetches login info and reloads the page
        // from scratch.
        webviewPrepare();
    }

    /**
     * パレット内(ソースの myOpenrecXXX)に指定されている色、画像を設定します
     */
    private void applyPalette() {

        // 背景色
        if (FileUtils.isResourceExists(getActivity(), "myOpenrecBackgroundColor", "color")) {
            // Both overrides are looked up by name and applied only when the resource exists. For
            // example, defining a myOpenrecBackgroundColor color tints the popup background
            // drawable with that color.
            FrameLayout popup_webview_root = (FrameLayout) mRootView.findViewById(R.id.popup_webview_root);
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.openrec_popup_webview_background);
            if (drawable != null) {
                drawable.setColor(getResources().getColor(FileUtils.getResourceId(getActivity(), "myOpenrecBackgroundColor", "color")));
                popup_webview_root.setBackground(drawable);
            }
        }

        // ヘッダー戻るアイコンボタン
        if (FileUtils.isResourceExists(getActivity(), "my_openrec_terms_cancel", "drawable")) {
            ImageView header_return_button = (ImageView) mRootView.findViewById(R.id.header_return_button);
            header_return_button.setImageDrawable(getResources().getDrawable(FileUtils.getResourceId(getActivity(), "my_openrec_terms_cancel", "drawable")));
        }
    }

    /**
     * Fetches LoginUserInfo off the UI thread, since LoginUserInfo.getInstance can throw
     * ServerOpenrecUtils.NetworkException, then chooses the page to load in onPostExecute.
     */
    private void webviewPrepare() {

        try {
            AsyncTask<Void, Void, LoginUserInfo> task = new AsyncTask<Void, Void, LoginUserInfo>() {

                // Set only for the cleared-account status. It is written in doInBackground and
                // read in onPostExecute, which AsyncTask runs afterwards.
                private String mErrorMessage = null;

                @Override
                protected LoginUserInfo doInBackground(Void... params) {
                    LogUtils.LOGD(TAG, "webviewPrepare doInBackground");
                    LoginUserInfo loginUserInfo = null;
                    try {
                        loginUserInfo = LoginUserInfo.getInstance(getActivity());
                    } catch (ServerOpenrecUtils.NetworkException e) {
                        // Other network statuses and any other exception leave the message null,
                        // which onPostExecute turns into the not-found page.
                        if (e.openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                            mErrorMessage = e.getMessage();
                        }
                        loginUserInfo = null;
                    } catch (Exception e) {
                    }

                    return loginUserInfo;
                }

                @Override
                protected void onPostExecute(LoginUserInfo loginUserInfo) {
                    LogUtils.LOGD(TAG, "webviewPrepare onPostExecute");
                    // Closed or left meanwhile: the web view may be destroyed and the activity
                    // gone. onResume prepares the page again.
                    if (!isResumed()) {
                        return;
                    }
                    // ログイン情報無し
                    if (loginUserInfo == null) {

                        // An empty message means a plain lookup failure rather than a cleared
                        // account.
                        if (TextUtils.isEmpty(mErrorMessage)) {
                            mWebViewSnsHelp.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getActivity()));
                        } else {
                            // OPENRECが初期化されたケース

                            dismiss();

                            // The alert appears only when the host activity is a
                            // PostVideoActivity.
                            Activity activity = getActivity();
                            if (activity instanceof PostVideoActivity) {
                                ((PostVideoActivity) activity).showClearedAccountAlertDialog(mErrorMessage);
                            }

                            mErrorMessage = null;
                        }
                    } else {
                        // ログイン情報あり
                        if (mHeaders == null) {
                            // Headers are built once. If building fails, the not-found page is
                            // shown and mHeaders stays null, so the next prepare tries again.
                            try {
                                Header[] headers = ServerOpenrecUtils.getAdditionalHeader(getActivity(), loginUserInfo);
                                Map<String, String> map = new HashMap<String, String>();
                                for (Header h : headers) {
                                    map.put(h.getName(), h.getValue());
                                }
                                mHeaders = map;
                            } catch (Exception e) {
                                mWebViewSnsHelp.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getActivity()));
                                return;
                            }
                        }

                        // Checked after the login lookup, so even with login info in hand an
                        // offline device ends on the not-found page.
                        boolean isNetworkAvailable = Connectivity.networkCheck(getActivity());
                        if (isNetworkAvailable) {
                            mWebViewSnsHelp.loadUrl(mHelpPage, mHeaders);
                        } else {
                            mWebViewSnsHelp.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(getActivity()));
                        }
                    }
                }
            };

            // Exceptions thrown while starting the background task are only logged, and the
            // WebView keeps whatever it showed before.
            task.execute();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 横幅の調整
        final Dialog dialog = getDialog();
        WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
        DisplayMetrics metric = getResources().getDisplayMetrics();
        int widthDp = 320;
        // Fixed at 320dp whatever the screen size; at density 2 that is 640px.
        windowLayoutParams.width = (int) (widthDp * metric.density);
        dialog.getWindow().setAttributes(windowLayoutParams);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every close, including the cleared-account path, and re-enables the button only
        // when the host is a PostVideoActivity.
        Activity activity = getActivity();
        if(activity instanceof PostVideoActivity){
            ((PostVideoActivity) activity).setButtonEnable(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWebViewSnsHelp is null if no view was ever created; destroyWebView checks for that.
        destroyWebView(mWebViewSnsHelp);
    }

    /**
     * Stops loading and detaches both clients and the context-menu registration before destroy(),
     * so the WebView's callbacks no longer lead back into this fragment.
     */
    private void destroyWebView(final WebView webView) {
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
            webView.destroy();
        }
    }
}
