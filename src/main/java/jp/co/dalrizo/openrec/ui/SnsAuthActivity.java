/*
 * Runs social-network authentication for a given share type and returns the outcome to the
 * starting activity through its result. startSnsAuthActivity passes the share type as an extra.
 * onCreate shows the auth dialog fragment with it, and onSuccessLogin or onFailLogin ends the
 * activity. If a cleared-account status comes back, stored settings and user info are wiped and an
 * alert is shown. Either button on that alert finishes with RESULT_CANCELED and a cleared-account
 * flag. The overridden finish applies the close animation on every exit path.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.util.ActivityRotationUtil;
import jp.co.dalrizo.openrec.util.LocaleUtils;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.LoginUserInfo;
import jp.co.dalrizo.openrec.util.PreferencesUtils;
import jp.co.dalrizo.openrec.util.ServerOpenrecUtils;

public class SnsAuthActivity extends Activity {
    private static final String TAG = SnsAuthActivity.class.getName();

    /**
     * The caller gets the result in onActivityResult under the requestCode it passed in.
     */
    public static void startSnsAuthActivity(Activity activity, int shareType, int requestCode) {
        final Intent intent = new Intent(activity, SnsAuthActivity.class);
        intent.putExtra(SnsAuthFragment.EXTRA_SHARE_TYPE, shareType);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.openrec_activity_open_enter, R.anim.openrec_activity_open_exit);
    }


    /**
     * Boolean extra set to true on the RESULT_CANCELED intent only when the account was cleared.
     */
    public static final String EXTRA_CLEARED_ACCOUNT = "jp.co.dalrizo.openrec_android.EXTRA_CLEARED_ACCOUNT";
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.refreshLocale(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            // 再生成された場合は終了する
            finish();
        } else {
            // アクティビティ生成時にローテーションを設定
            ActivityRotationUtil.setRotation(this);

            setContentView(R.layout.openrec_activity_sns_auth);

            // A missing extra falls back to SHARE_UNKNOWN.
            final int shareType = getIntent().getIntExtra(SnsAuthFragment.EXTRA_SHARE_TYPE, SnsAuthFragment.SHARE_UNKNOWN);
            final FragmentManager fm = getFragmentManager();
            SnsAuthFragment.newInstance(shareType).show(fm, "sns_auth_fragment");
        }

    }

    /**
     * Posts to the UI thread so it can be called from any thread. Any earlier "alert_dialog"
     * fragment is removed in the same transaction.
     */
    public void showClearedAccountAlertDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();

                final Fragment prev = getFragmentManager().findFragmentByTag("alert_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                AlertDialogFragment dialog = AlertDialogFragment.newInstance(message, 0, true, false);
                dialog.setListener(new AlertDialogFragment.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick(int requestCode) {
                        // Both buttons lead to the same cleared-account exit.
                        onClearedAccount();
                    }

                    @Override
                    public void onNegativeClick(int requestCode) {
                        onClearedAccount();
                    }
                });
                dialog.show(ft, "alert_dialog");
            }
        });
    }

    /**
     * Records Facebook or Twitter as authenticated and returns RESULT_OK. Other share types record
     * nothing but still return RESULT_OK.
     */
    public void onSuccessLogin(int shareType) {
        try {
            final LoginUserInfo loginUserInfo = LoginUserInfo.getInstance(getApplicationContext());

            // 認証済みのSNSを記録する
            if (shareType == SnsAuthFragment.SHARE_FACEBOOK) {
                loginUserInfo.setAuthFacebook(true);
            }
            else if (shareType == SnsAuthFragment.SHARE_TWITTER) {
                loginUserInfo.setAuthTwitter(true);
            }
        } catch (ServerOpenrecUtils.NetworkException e) {
            // Only the cleared-account status returns early and leaves the activity open for the
            // alert. Any other status falls through to RESULT_OK.
            if (e.openrecStatus == ServerOpenrecUtils.RESPONSE_STATUS_CLEARED_ACCOUNT) {
                final Context context = getApplicationContext();
                // 汎用プリファレンスを消す
                PreferencesUtils.clearSharedSettings(context);

                // ログインユーザ情報を消す
                PreferencesUtils.clearUserInfo(context);
                LoginUserInfo.clearInstance();

                showClearedAccountAlertDialog(e.getMessage());
                return;
            }
        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Cancels with an empty intent, so EXTRA_CLEARED_ACCOUNT is absent and the caller can tell
     * this apart from a cleared account.
     */
    public void onFailLogin() {
        final Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void onClearedAccount() {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_CLEARED_ACCOUNT, true);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.openrec_activity_close_enter, R.anim.openrec_activity_close_exit);
    }
}
