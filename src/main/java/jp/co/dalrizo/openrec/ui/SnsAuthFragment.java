/*
 * Shows a full-screen, non-cancelable dialog with a WebView where the user signs in to Facebook or
 * Twitter, chosen by the share type argument. Each time the fragment resumes, a background task
 * asks the server for the sign-in address and loads it, or loads a bundled not-found page on
 * failure or when the network check fails. The web client watches navigation: a reload address
 * restarts that request, and a login callback address is read as success or failure and passed to
 * the hosting activity. The loading overlay is shown before each request and hidden when any page
 * finishes. A cleared-account response wipes stored settings and user info before the host shows
 * an alert.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.Connectivity;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.LoginUserInfo;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

public class SnsAuthFragment extends DialogFragment {

    private static final String TAG = SnsAuthFragment.class.getName();

    /**
     * share type
     */
    public static final String EXTRA_SHARE_TYPE = "share_type";
    /**
     * Share types index both TITLES and OPENREC_SHARE_TYPES: 0 gives "Facebook" and "FB", 1 gives
     * "Twitter" and "TW", so only 0 and 1 are valid indexes into both arrays.
     */
    public static final int SHARE_UNKNOWN = -1;
    public static final int SHARE_FACEBOOK = 0;
    public static final int SHARE_TWITTER = 1;

    /**
     * not found page url
     */
    private static final String NOT_FOUND_PAGE = "file:///android_asset/openrec_404.html?lang=";

    /**
     * reload page url
     */
    private static final String RELOAD_PAGE = "file:///android_asset/reloadPage";

    /**
     * share types
     */
    private static final String[] OPENREC_SHARE_TYPES = new String[] { //
    "FB", //
            "TW" //
    };

    /**
     * titles
     */
    private static final String[] TITLES = new String[] { "Facebook", "Twitter" };

    /**
     * share type
     */
    private int mShareType;

    /**
     * web view
     */
    private WebView mWebView;

    /**
     * loading fragment layout
     */
    private View mLoadingFragmentLayout = null;

    /**
     * The share type goes in the arguments so it is read again whenever the dialog is created.
     * Because the fragment is made non-cancelable, the back key is handled by mOnKeyListener
     * instead.
     */
    public static SnsAuthFragment newInstance(final int shareType) {
        final Bundle args = new Bundle();
        args.putInt(EXTRA_SHARE_TYPE, shareType);
        final SnsAuthFragment fragment = new SnsAuthFragment();
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LocaleUtils.refreshLocale(getActivity());
        // If the argument is missing, Bundle.getInt returns 0, which selects Facebook.
        mShareType = getArguments().getInt(EXTRA_SHARE_TYPE);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.openrec_fragment_sns_auth, null);

        /**
         * init action bar
         */
        final View actionBarLayout = view.findViewById(R.id.fragment_sns_auth_action_bar);
        // Sizes the custom action bar to the theme's actionBarSize. A missing attribute gives
        // height 0, and the typed array is recycled once it has been read.
        final ViewGroup.LayoutParams params = actionBarLayout.getLayoutParams();
        final TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        final int height = (int) typedArray.getDimension(0, 0);
        typedArray.recycle();
        params.height = height;
        final TextView titleText = (TextView) view.findViewById(R.id.fragment_sns_auth_action_bar_title_text);
        // Throws for any share type other than 0 or 1.
        titleText.setText(TITLES[mShareType]);
        view.findViewById(R.id.fragment_sns_auth_action_bar_back_button).setOnClickListener(
                mOnBackButtonClickListener);

        /**
         * init web view
         */
        mWebView = (WebView) view.findViewById(R.id.fragment_sns_auth_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        // Every navigation passes through mWebViewClient, which intercepts the reload and login
        // callback addresses.
        mWebView.setWebViewClient(mWebViewClient);

        /**
         * Dialog
         */
        final Dialog dialog = new Dialog(getActivity(), R.style.OpenrecFullscreenFragmentTheme);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setOnKeyListener(mOnKeyListener);

        // Must be assigned here, because onResume starts LoadUrlTask, whose onPreExecute shows
        // this overlay.
        mLoadingFragmentLayout = view.findViewById(R.id.fragment_sns_auth_loading_layout);
        // Looks for a loading fragment by tag in the same fragment manager and, if one exists,
        // switches it to web-load mode.
        final Fragment fragment = getFragmentManager().findFragmentByTag("loading_fragment");
        if (fragment instanceof LoadingFragment) {
            ((LoadingFragment) fragment).setCurrentMode(LoadingFragment.Mode.WEB_LOAD);
        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen requests the address again and reloads
        // the page.
        loadUrl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            // Clearing the field is the signal onPostExecute checks to drop results that arrive
            // after the screen is gone.
            mWebView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * {@link View.OnClickListener}
     */
    private View.OnClickListener mOnBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The on-screen back button counts as a failed or cancelled sign-in.
            onFailLogin();
        }
    };

    /**
     * {@link DialogInterface.OnKeyListener}
     */
    private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean consume = false;
            // The back key is consumed on both down and up so the dialog never handles it.
            // onFailLogin runs only on down (or a null event), so one press reports once: the down
            // press reports, and the up press is only consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    onFailLogin();
                }
                consume = true;
            }
            return consume;
        }
    };

    /**
     * {@link WebViewClient}
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the intercepted address itself.
            boolean consume = true;
            if (url.startsWith(RELOAD_PAGE)) {
                loadUrl();
            } else if (url.contains("login_callback")) {
                if (url.contains("false")) {
                    onFailLogin();
                } else {
                    if (url.contains("TW")) {
                        onSuccessLogin(SHARE_TWITTER);
                    } else {
                        onSuccessLogin(SHARE_FACEBOOK);
                    }
                }
            } else {
                // All other addresses get WebViewClient's default handling.
                consume = super.shouldOverrideUrlLoading(view, url);
            }
            return consume;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page, including the not-found page, so the overlay is hidden
            // after both success and error.
            hideLoading();
        }
    };

    private void loadUrl() {
        // The task is started on the UI thread, which is where AsyncTask has to be executed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LoadUrlTask(getActivity()).execute();
            }
        });
    }

    /**
     * An inner class, so it reads the fragment's mShareType and mWebView directly. It resolves the
     * sign-in address off the UI thread, then loads a page on the UI thread.
     */
    private class LoadUrlTask extends AsyncTask<Void, Void, String> {
        private Context mContext = null;
        private String mErrorMessage = null;

        public LoadUrlTask(Activity activity) {
            // Keeps only the application context, so the running task does not hold a reference to
            // the activity.
            mContext = activity.getApplicationContext();
            mErrorMessage = null;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String url = null;
            try {
                // Any exception leaves url null. A cleared-account status keeps the server's
                // message for onPostExecute, and every other failure is only logged.
                url = ServerOpenrecUtils.requestSns(mContext, OPENREC_SHARE_TYPES[mShareType]);
            } catch (ServerOpenrecUtils.NetworkException e) {
                final int openrecStatus = e.openrecStatus;
                if (openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                    mErrorMessage = e.getMessage();
                } else {
                    LogUtils.LOGE(TAG, e);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }
            return url;
        }

        @Override
        protected void onPostExecute(final String url) {
            // The screen went away meanwhile (onDestroy released the web view).
            if (mWebView == null) {
                return;
            }
            // Three outcomes follow. Null with no message loads the not-found page; null with a
            // message clears stored user data and asks the host for an alert; a real address loads
            // only if the network check passes.
            if (url == null) {
                if (TextUtils.isEmpty(mErrorMessage)) {
                    // Appends the accept-language value to the bundled page's lang query
                    // parameter.
                    mWebView.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(mContext));
                } else {
                    PreferencesUtils.clearSharedSettings(mContext);
                    PreferencesUtils.clearUserInfo(mContext);
                    LoginUserInfo.clearInstance();
                    showClearedAccountAlertDialog(mErrorMessage);
                    // The message is reset so it cannot trigger the cleared-account path a second
                    // time.
                    mErrorMessage = null;
                }
            } else {
                if (Connectivity.networkCheck(mContext)) {
                    mWebView.loadUrl(url);
                } else {
                    mWebView.loadUrl(NOT_FOUND_PAGE + LocaleUtils.getAcceptLanguage(mContext));
                }
            }
        }
    }

    private void showLoading() {
        LogUtils.LOGD(TAG, "showLoading");
        // Assumes onCreateDialog has already set the overlay view.
        mLoadingFragmentLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        LogUtils.LOGD(TAG, "hideLoading");
        mLoadingFragmentLayout.setVisibility(View.GONE);
    }

    /**
     * A SnsAuthActivity host decides what to do next, any other host is simply finished, and
     * nothing happens when the fragment is detached.
     */
    public void onSuccessLogin(int shareType) {
        final Activity activity = getActivity();
        if (activity instanceof SnsAuthActivity) {
            ((SnsAuthActivity) activity).onSuccessLogin(shareType);
        } else if (activity != null) {
            activity.finish();
        }
    }

    public void onFailLogin() {
        final Activity activity = getActivity();
        if (activity instanceof SnsAuthActivity) {
            ((SnsAuthActivity) activity).onFailLogin();
        } else if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Like the login callbacks, the alert is left to a SnsAuthActivity host; any other host is
     * just finished without showing the message.
     */
    private void showClearedAccountAlertDialog(final String errorMessage) {
        final Activity activity = getActivity();
        if (activity instanceof SnsAuthActivity) {
            ((SnsAuthActivity) activity).showClearedAccountAlertDialog(errorMessage);
        } else if (activity != null) {
            activity.finish();
        }
    }

}
