/*
 * Wraps the Google Play In-app Billing service for one-time "inapp" products, reporting every
 * outcome through a BillingHelperCallback. The constructor starts binding the service. The
 * connection callback later stores the service interface and records whether billing is supported,
 * so until then every query either returns null or reports error 100. A purchase runs in two
 * steps: requestBuy launches the buy screen with request code 10001, and the host activity must
 * pass its onActivityResult here so the result can be parsed into a Purchase. Owned, unconsumed
 * purchases are read through getUnConsumeItem and turned into Purchase objects, which
 * restorePurchase and consumeItem both use.
 */
package jp.jalbevia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalbevia.billing.callback.BillingHelperCallback;
import jp.jalbevia.billing.data.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In App Billingの処理を行うヘルパ
 */
public class BillingHelper {

    /**
     * コンストラクタ
     *
     * @param activity 呼び出し元のアクティビティ
     */
    public BillingHelper(final Activity activity, BillingHelperCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // Binding completes asynchronously on the main thread, so isBindService stays false right
        // after construction until onServiceConnected runs.
        this.initialize();
    }

    /**
     * 各種サービスの接続を解除する。
     */
    public void unbindService() {

        // Unbinds only if a connection object was created; the billingService field is left as it
        // was.
        if (this.serviceConnection != null && this.activity != null) {
            this.activity.unbindService(this.serviceConnection);
        }
    }

    /**
     * サービスに正常にBindできたかを返す
     *
     * @return サービスに正常にBindできたか
     */
    public boolean isBindService() {
        // True from onServiceConnected until onServiceDisconnected clears the field.
        return (this.billingService != null);
    }

    /**
     * 課金が使える環境にあるかを返す
     *
     * @return 課金が使える場合はtrue
     */
    public boolean isSupported() {
        // Stays false until the connection callback gets response 0 from isBillingSupported, and
        // stays false if that call throws.
        return this.isSupported;
    }

    /**
     * 商品情報を取得する
     *
     * @param productIDList 商品ID
     */
    public List<Map<String, String>> getItemData(List<String> productIDList) {

        // Null is returned when the service is unbound, when the response is non-zero (after
        // onError), or on RemoteException; the unbound case reports nothing.
        List<Map<String, String>> infoList = null;

        if (this.billingService == null) {
            return infoList;
        }

        Bundle querySkus = new Bundle();
        // The cast means the caller must pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        querySkus.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) productIDList);

        try {
            Bundle skuDetails = this.billingService.getSkuDetails(3,
                    this.activity.getApplicationContext().getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response != 0) {
                callback.onError(response);
                return infoList;
            }

            List<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

            infoList = new ArrayList<Map<String, String>>();

            // Each entry is a JSON string, and getString throws for a missing key, so an entry
            // lacking any of the five fields is skipped; three entries with one lacking "price"
            // give a list of two maps.
            for (String line : responseList) {

                Map<String, String> info = new HashMap<String, String>();

                try {
                    JSONObject obj = new JSONObject(line);

                    info.put("productId", obj.getString("productId"));
                    info.put("type", obj.getString("type"));
                    info.put("price", obj.getString("price"));
                    info.put("title", obj.getString("title"));
                    info.put("description", obj.getString("description"));
                    infoList.add(info);

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

        } catch (RemoteException e) {

            e.printStackTrace();
        }


        return infoList;
    }

    /**
     * 未消費のアイテムがあるかを返す
     *
     * @return 未消費のアイテムがある場合はtrue
     */
    public boolean hasUnConsumeItem() {

        Bundle ownedItems = this.getUnConsumeItem();

        // An unbound service or failed query yields false, and getUnConsumeItem has already
        // reported the error through the callback.
        return (null == ownedItems) ? false : hasPurchaseItem(ownedItems);
    }

    /**
     * 購入処理完了後のリザルトを受け取る
     *
     * @param requestCode 実行したリクエストコード
     * @param resultCode  処理結果コード
     * @param data        レスポンスデータ
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 10001 is the request code used by requestBuy; results for any other code are ignored
        // here.
        if (requestCode == 10001) {
            // A missing RESPONSE_CODE extra defaults to 0 and is treated as success. Code 1 is the
            // user cancelling, as is no data at all (the user backed out of the purchase screen).
            int responseCode = (data == null) ? 1 : data.getIntExtra("RESPONSE_CODE", 0);

            if (responseCode == 1) {
                this.callback.onUserCaneled();

            } else if (responseCode != 0) {
                this.callback.onError(responseCode);

            } else {

                String dataStr = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                try {
                    // Parsing failure of the returned purchase JSON is reported as error 999
                    // rather than a completed purchase.
                    Purchase purchaseInfo = new Purchase(dataStr, signature);

                    // The raw JSON and signature are passed unchanged so the receiver can verify
                    // them itself.
                    this.callback.onCompleteBuy(purchaseInfo.getOriginalJson(),
                            purchaseInfo.getSignature(), purchaseInfo.getDeveloperPayload());

                } catch (JSONException e) {

                    e.printStackTrace();
                    this.callback.onError(999);
                }
            }
        }
    }

    /**
     * アイテムの購入リクエストを行う
     *
     * @param productID
     */
    public void requestBuy(String productID, String uniqueID) {

        if (this.billingService == null) {
            this.callback.onError(100);
            return;
        }

        try {
            // uniqueID is sent as the developer payload, which consumeItem later matches to pick
            // the purchase to consume.
            Bundle bundle = this.billingService.getBuyIntent(3,
                    this.activity.getApplicationContext().getPackageName(),
                    productID, "inapp", uniqueID);

            int response = bundle.getInt("RESPONSE_CODE");
            if (response != 0) {
                this.callback.onError(response);
                return;
            }

            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");

            // The purchase result returns to the activity's onActivityResult with request code
            // 10001, which must be forwarded to this class.
            this.activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    10001, new Intent(), 0, 0, 0);

            // This return skips the trailing error report, so only the two exception paths reach
            // onError(999).
            return;

        } catch (RemoteException e) {
            e.printStackTrace();

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

        this.callback.onError(999);
    }

    /**
     * 過去に購入したものを復元する
     */
    public void restorePurchase() {

        List<Purchase> purchaseList = this.getPurchaseList();
        // Null means unbound, a failed query or nothing owned; in that case no callback fires at
        // all.
        if (purchaseList == null) {
          return;
        }

        // Each unconsumed purchase is reported through onCompleteBuy exactly like a new purchase,
        // so the receiver must cope with seeing the same purchase again.
        for (Purchase purchaseInfo : purchaseList) {

          this.callback.onCompleteBuy(purchaseInfo.getOriginalJson(),
                  purchaseInfo.getSignature(), purchaseInfo.getDeveloperPayload());
        }
    }

    /**
     * 未消費の購入済みItemを取得します。
     * @return 課金情報のリスト
     */
    public List<Purchase> getPurchaseList() {

      List<Purchase> purchaseList = null;

      Bundle ownedItems = this.getUnConsumeItem();

      // Returns null, not an empty list, when nothing is owned or the query failed.
      if (ownedItems == null || !hasPurchaseItem(ownedItems)) {
        return purchaseList;
      }

      purchaseList = new ArrayList<Purchase>();

      ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signature = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

      // The two lists are parallel: signature i belongs to purchase data i. An entry whose JSON
      // does not parse is skipped while the rest are kept.
      for (int i = 0; i < purchaseDataList.size(); i++) {

        Purchase purchaseInfo = null;
        try {
          purchaseInfo = new Purchase(purchaseDataList.get(i), signature.get(i));
          purchaseList.add(purchaseInfo);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      return purchaseList;
    }

    /**
     * 未消費の項目を取得する
     *
     * @return 未消費の項目
     */
    private Bundle getUnConsumeItem() {

        Bundle ownedItems = null;

        if (this.billingService == null) {
            this.callback.onError(100);
            return ownedItems;
        }

        try {
            // A null continuation token asks for owned items from the start of the list.
            ownedItems = this.billingService.getPurchases(3,
                    this.activity.getApplicationContext().getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                return ownedItems;
            }
            // A non-zero response is reported once here and null returned, so callers need not
            // report it again.
            this.callback.onError(response);
            return null;

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Reached only after a RemoteException, which is logged without a callback.
        ownedItems = null;
        return ownedItems;
    }

    /**
     * アイテムを消費する
     *
     * @param historyID 購入時に指定したDeveloperPayload
     */
    public void consumeItem(String historyID) {

        // Fetches owned purchases afresh, so an unbound service is reported as error 100 by
        // getUnConsumeItem and nothing is consumed.
        List<Purchase> purchaseList = getPurchaseList();

        if( purchaseList == null || purchaseList.size()==0 ) {
          return;
        }

        for(Purchase purchase:purchaseList) {
          // Consumes the first purchase whose payload matches and stops on success. On a failure
          // result or a remote exception it reports the error and tries the next match.
          if( purchase.getDeveloperPayload().equals(historyID) ) {
            try {
              // The token comes from the purchase JSON's "token" field, or "purchaseToken" when
              // that is absent.
              int result = this.billingService.consumePurchase(3,
                      this.activity.getApplicationContext().getPackageName(),
                      purchase.getToken());

              if (result == 0) {
                this.callback.onCompleteComsume(historyID);
                return;
              } else {
                this.callback.onError(result);
              }

            } catch (RemoteException e) {
              e.printStackTrace();
              this.callback.onError(999);
            }
          }
        }
    }

    /**
     * 課金に成功している項目があるかを取得する
     *
     * @param ownedItems 項目情報
     * @return 課金に成功した項目があるかの結果
     */
    private boolean hasPurchaseItem(Bundle ownedItems) {
        // A Bundle without this key gives null, which counts as no purchased items.
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

        return ((null != purchaseDataList) && purchaseDataList.size() > 0);
    }

    /**
     * 初期化処理
     */
    private void initialize() {

        this.bindService();
    }


    /**
     * サービスの接続を行う
     */
    private void bindService() {

        // Prevents creating a second connection when the service interface is already present.
        if (null != this.billingService) {
            return;
        }

        this.serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes isBindService false and turns later queries into the
                // unbound path.
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {

                // サービスを取得
                billingService = IInAppBillingService.Stub.asInterface(service);

                try {
                    // Google からの応答を取得
                    int response = billingService.isBillingSupported(3,
                            activity.getApplicationContext().getPackageName(), "inapp");

                    // Only response 0 marks billing as supported; any other code leaves or sets it
                    // false.
                    isSupported = (response == 0);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Service intents must name an explicit package on Android 5.0 and later, so the Play
        // Store package is set before binding.
        bindIntent.setPackage("com.android.vending");
        this.activity.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // 課金サービス用のIF
    private IInAppBillingService billingService;

    // サービス接続用のインスタンス
    private ServiceConnection serviceConnection;

    // 課金の処理を行うコンテキスト
    private Activity activity;

    // 課金が利用できるかの有無
    private boolean isSupported;

    //課金の処理完了時のコールバック
    private BillingHelperCallback callback;
}
