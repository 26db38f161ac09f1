/*
 * Static bridge that passes Unity script calls to BillingManager. Unity first names its listener
 * game object. Each operation then checks that the manager is not stopped, and for buying that
 * billing is supported, before it forwards the call; otherwise it sends an error message to that
 * object. Results come back through a manager callback registered on first use and go out as Unity
 * messages whose fields are joined by a fixed delimiter. A PluginCallback registered on the
 * activity sends matching activity results back into the manager, so purchase flows can finish.
 */
package jp.jalbevia.common.android.plugin.billing;

import android.content.Intent;

import jp.jalbevia.common.android.plugin.BasePlugin;
import jp.jalbevia.common.android.plugin.PluginCallback;
import jp.jalbevia.common.android.plugin.gamecenter.GamecenterPlugin;
import jp.jalbevia.common.android.util.LogUtil;

public class BillingPlugin extends BasePlugin {

    private static final String TAG = GamecenterPlugin.class.getSimpleName();
    /**
     * Target of every message. It is null until setListenerGameObject runs, and restoreTransaction
     * treats null as not initialized.
     */
    private static String sListenerGameObjectName;
    /**
     * The manager's cancel callback carries no id, so startBuy stores the id here and onCancel
     * reports it.
     */
    private static String sLastOrderHistoryId;
    private static BillingManager sBillingManager;
    private static PluginCallback sCallback;

    public BillingPlugin() {
    }

    public static void setListenerGameObject(String gameObjectName) {
        LogUtil.v(TAG, "BillingUnityPlayerActivity setListenerGameObject gameObject:"
                + gameObjectName);
        sListenerGameObjectName = gameObjectName;
        // Registers the activity-result hook at most once; repeated calls keep the first callback.
        initPluginCallback();
    }

    public static void clearTransaction(String historyId) {
        LogUtil.v(TAG, "BillingUnityPlayerActivity clearTransaction historyId:" + historyId);
        if (getBillingManagerInstance().isStop()) {
            sendErrorMessage(Code.NO_INITIALIZE);
        } else {
            getBillingManagerInstance().consumePurchase(historyId);
        }
    }

    public static boolean checkTransaction() {
        LogUtil.v(TAG, "BillingUnityPlayerActivity checkTransaction");
        // When the manager is stopped this returns false besides sending an error, so false alone
        // does not mean there are no pending items.
        boolean result = false;
        if (getBillingManagerInstance().isStop()) {
            sendErrorMessage(Code.NO_INITIALIZE);
        } else {
            result = getBillingManagerInstance().getPurchasesCheck();
        }
        return result;
    }

    public static void restoreTransaction() {
        LogUtil.v(TAG, "BillingUnityPlayerActivity restoreTransaction");
        // Restored purchases arrive through onPurchase, which drops them when no listener is set,
        // so a missing listener is also reported as not initialized.
        if (getBillingManagerInstance().isStop() || sListenerGameObjectName == null) {
            sendErrorMessage(Code.NO_INITIALIZE);
        } else {
            getBillingManagerInstance().getPurchases();
        }
    }

    public static void startBuy(String productId, String historyID) {
        LogUtil.v(TAG, "BillingUnityPlayerActivity startBuy productId:" + productId + " historyId:"
                + historyID);
        if (getBillingManagerInstance().isStop()) {
            sendErrorMessage(Code.NO_INITIALIZE);
        } else if (!getBillingManagerInstance().isSupported()) {
            sendErrorMessage(Code.IS_SUPPOT);
        } else {
            // Stored before the request is made, so a cancel triggered by this buy reports this
            // id.
            sLastOrderHistoryId = historyID;
            getBillingManagerInstance().buy(productId, historyID);
        }
    }

    private static BillingManager getBillingManagerInstance() {
        if (sBillingManager == null) {
            sBillingManager = BillingManager.getInstance();
            // The manager callback is set only when this class first fetches the manager; later
            // calls return the cached reference.
            sBillingManager.setCallback(new BillingManager.BillingManagerCallback() {

                @Override
                public void onPurchase(String originalJSON, String signature,
                                       String historyID) {
                    if (sListenerGameObjectName != null) {
                        // For example, historyID "h1", JSON "{}" and signature "s" give
                        // "h1##TF##{}##TF##s".
                        String message = historyID + Code.DELIMITER_MESSAGE + originalJSON
                                + Code.DELIMITER_MESSAGE + signature;
                        sendBillingMessage(Code.ON_COMPLETE_PURCHASE, message);
                    }
                }

                @Override
                public void onError(String erroMessage) {
                    sendErrorMessage(Code.ERROR_FROM_BILLING_WARAPPER, erroMessage);
                }

                @Override
                public void onCancel() {
                    sendBillingMessage(Code.ON_CANCEL_PURCHASE, sLastOrderHistoryId);
                }
            });
            // Makes sure the activity-result hook exists even when Unity called an operation
            // before setListenerGameObject.
            initPluginCallback();
        }
        return sBillingManager;
    }

    private static void initPluginCallback() {
        if (sCallback == null) {
            sCallback = new PluginCallback() {
                @Override
                public int onGetPluginCode() {
                    // Returns 1 as this plugin's code to the activity.
                    return 1;
                }

                @Override
                public boolean onIsActivityResult(int requestCode, int resultCode, Intent data) {
                    // Claims only results whose request code is 10001; all other results are left
                    // for other callbacks.
                    return (requestCode == 10001);
                }

                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    getBillingManagerInstance().setActivityResult(requestCode, resultCode, data);
                }

                @Override
                public boolean onIsNewIntent(Intent intent) {
                    return false;
                }

                @Override
                public void onNewIntent(Intent intent) {

                }
            };
            getActivity().setPluginCallback(sCallback);
        }
    }

    private static void sendErrorMessage(int code) {
        // For example, NO_INITIALIZE sends "1000##TF##No Initialize BillingWarraper" to the error
        // handler.
        sendErrorMessage(code, getErrorMessage(code));
    }

    private static void sendErrorMessage(int code, String message) {
        sendBillingMessage(Code.ON_ERROR_BILLING, code + Code.DELIMITER_MESSAGE + message);
    }

    private static void sendBillingMessage(String handle, String message) {
        sendMessage(sListenerGameObjectName, handle, message);
    }

    private static String getErrorMessage(int code) {
        LogUtil.v(TAG, "BillingUnityPlayerActivity getErrorMessage errorCode:" + code);
        String message;
        switch (code) {
            case Code.IS_SUPPOT:
                message = "No Supported In App Billing";
                break;
            case Code.NO_INITIALIZE:
                message = "No Initialize BillingWarraper";
                break;
            default:
                // Codes other than the two local ones get empty text. Manager errors skip this
                // method and use the two-argument overload with code 1099 and the manager's own
                // text.
                message = "";
                break;
        }
        return message;
    }

    /**
     * Local error codes, Unity handler names and the field delimiter shared by the messages above.
     */
    private static class Code {
        private final static int IS_SUPPOT = 1001;
        private final static int NO_INITIALIZE = 1000;


        private final static String ON_COMPLETE_PURCHASE = "OnCompletePurchase";
        private final static String ON_CANCEL_PURCHASE = "OnCancelPurchase";
        private final static String ON_ERROR_BILLING = "OnErrorGamecenter";
        private final static String DELIMITER_MESSAGE = "##TF##";
        private static final int ERROR_FROM_BILLING_WARAPPER = 1099;
    }
}
