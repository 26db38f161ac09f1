/*
 * Hosts one web-page fragment for a URL passed in the starting intent, and plays custom open and
 * close animations. Callers start it for a result. Two public methods end it: finishOnClearedUser
 * returns a canceled result with a cleared-account flag, and finishOnSchema returns an OK result
 * with a refresh flag. When recreated from saved state it finishes at once instead of rebuilding.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;

public class TabWebViewActivity extends Activity {

    private static final String TAG = TabWebViewActivity.class.getName();

    /**
     * tag fragment
     */
    private static final String TAG_FRAGMENT_WEB = "tag_web";

    /**
     * extra
     */
    private static final String EXTRA_URL = "url";

    /**
     * response extra
     */
    public static final String RESPONSE_EXTRA_CLEARED_ACCOUNT = "cleared_account";
    /**
     * Keys the caller reads from the result intent in onActivityResult.
     */
    public static final String RESPONSE_EXTRA_REFRESH_WINDOW = "refresh_window";

    public static void startTabWebActivity(
            final Activity activity,
            final String url,
            final int requestCode) {
        final Intent intent = new Intent(activity, TabWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivityForResult(intent, requestCode);
        // Called right after starting, so the open animation replaces the default transition.
        activity.overridePendingTransition(R.anim.openrec_activity_open_enter, R.anim.openrec_activity_open_exit);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.refreshLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // When restored from saved state the activity closes instead of rebuilding. Unless a
        // result was set, the caller receives RESULT_CANCELED with no data.
        if (savedInstanceState != null) {
            finish();
        } else {
            // rotation
            ActivityRotationUtil.setRotation(this);

            setContentView(R.layout.openrec_activity_tab_web);

            final String url = getIntent().getStringExtra(EXTRA_URL);
            // A missing or empty URL shows no fragment, leaving only the empty layout.
            if (!TextUtils.isEmpty(url)) {
                showUrl(url);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Every way of closing goes through this override, so the close animation always plays; it
        // has to follow super.finish().
        overridePendingTransition(R.anim.openrec_activity_close_enter, R.anim.openrec_activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy");
        super.onDestroy();
    }

    private void showUrl(final String url) {
        final FragmentManager fragmentManager = getFragmentManager();
        // Reuses a fragment already registered under the tag instead of showing a second dialog.
        final Fragment oldWebFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_WEB);
        if (oldWebFragment instanceof TabWebFragment) {
            ((TabWebFragment) oldWebFragment).showWebPage(url);
        } else {
            TabWebFragment.newInstance(url).show(fragmentManager, TAG_FRAGMENT_WEB);
        }
    }

    public void finishOnClearedUser() {
        final Intent intent = new Intent();
        intent.putExtra(RESPONSE_EXTRA_CLEARED_ACCOUNT, true);
        // A cleared account is reported as RESULT_CANCELED with the flag set to true.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    public void finishOnSchema(final boolean refresh) {
        final Intent intent = new Intent();
        // The refresh flag tells the caller whether its window should be reloaded.
        intent.putExtra(RESPONSE_EXTRA_REFRESH_WINDOW, refresh);
        setResult(RESULT_OK, intent);
        finish();
    }

}
