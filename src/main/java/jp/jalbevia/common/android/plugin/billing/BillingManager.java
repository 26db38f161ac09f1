/*
 * Wraps one BillingHelper bound to the current activity and turns its callbacks into a smaller
 * callback set for one listener. The instance is created lazily on the first getInstance call, and
 * that call also builds the helper. Callers register a BillingManagerCallback, then purchase,
 * restore, consume and activity-result calls go straight to the helper. Helper errors arrive as
 * integer codes and are turned into text before they reach the listener. After unbindService runs,
 * isStop stays true for the life of the instance, since nothing resets it.
 */
package jp.jalbevia.common.android.plugin.billing;

import android.content.Intent;

import jp.jalbevia.billing.BillingHelper;
import jp.jalbevia.billing.callback.BillingHelperCallback;
import jp.jalbevia.common.android.util.Util;

/**
 * 課金プラグイン用ユーティリティクラス
 * このクラス経由でjp.jalbevia.billingのBillingHelperを使う
 */
public class BillingManager {

    private static BillingManager instance;

    /**
     * The first call builds the instance and its helper with whatever activity Util returns at
     * that moment; later calls reuse it.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    private BillingHelper billingHelper;
    private boolean isStop;

    private BillingManagerCallback callback;

    private BillingManager() {
        initialize();
    }

    private void initialize() {
        // Each helper event is dropped when no callback has been set yet, and consume completion
        // is ignored entirely.
        billingHelper = new BillingHelper(Util.getActivity(), new BillingHelperCallback() {

            @Override
            public void onUserCaneled() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(int errorCode) {
                if (callback != null) {
                    callback.onError(getErrorMessage(errorCode));
                }
            }

            @Override
            public void onCompleteComsume(String historyID) {
            }

            @Override
            public void onCompleteBuy(String originalJSON, String signature, String historyID) {
                if (callback != null) {
                    callback.onPurchase(originalJSON, signature, historyID);
                }
            }
        });
    }

    /**
     * Maps the helper's integer codes to text for the listener. For example, code 7 gives "No
     * Consumed Item", and any unlisted code, such as 2, gives "Unkown Error".
     */
    private String getErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case 1:
                message = "User Cancel";
                break;
            case 7:
                message = "No Consumed Item";
                break;
            case 3:
                message = "No Supported In App Billing";
                break;
            case 4:
                message = "Request Item Can not buy";
                break;
            case 6:
                message = "Request Buy Error";
                break;
            case 8:
                message = "Consume Error";
                break;
            case 5:
                message = "Application Error";
                break;
            case 100:
                message = "No Initialize BillingWarraper";
                break;
            default:
                message = "Unkown Error";
                break;
        }
        return message;
    }

    public void setCallback(BillingManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * isStop is set before the helper unbinds, and BillingPlugin checks it to refuse later calls
     * with a not-initialized error.
     */
    public void unbindService() {
        isStop = true;
        billingHelper.unbindService();
    }

    public boolean isStop() {
        return isStop;
    }

    /**
     * Reports whether the helper still holds purchased items that have not been consumed.
     */
    public boolean getPurchasesCheck() {
        return billingHelper.hasUnConsumeItem();
    }

    public void getPurchases() {
        billingHelper.restorePurchase();
    }

    public boolean isSupported() {
        return billingHelper.isSupported();
    }

    public void buy(String productId, String historyId) {
        billingHelper.requestBuy(productId, historyId);
    }

    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        billingHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void consumePurchase(String historyID) {
        billingHelper.consumeItem(historyID);
    }

    public interface BillingManagerCallback {

        void onPurchase(String originalJSON, String signature, String historyID);

        void onCancel();

        void onError(String erroMessage);
    }
}
