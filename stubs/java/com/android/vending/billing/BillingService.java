/*
 * Stand-in for the Play Store's billing service (the service behind the
 * "com.android.vending.billing.InAppBillingService.BIND" action), which is a billing service and
 * can't be had. It answers as a store where this user has paid for nothing: billing is supported,
 * nothing is owned, the buy intent leads to a purchase screen that ends unpaid (canceled), and
 * consuming answers that the item is not owned. The device (UnityHost's Device) binds the app to it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingService extends Service {

    /** Response codes of billing API 3. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder(this);
    }

    /** The store's answers for this user. */
    public static class Binder extends IInAppBillingService.Stub {

        protected final Context context;

        public Binder(Context context) {
            this.context = context;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return (apiVersion == 3 && "inapp".equals(type)) ? RESULT_OK : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", purchaseScreen(sku, android.app.Activity.RESULT_CANCELED, response));
            return result;
        }

        /** The purchase screen for sku, which ends with the given result and response extras. */
        protected PendingIntent purchaseScreen(String sku, int resultCode, Bundle response) {
            Intent intent = new Intent(context, PurchaseActivity.class)
                    .putExtra("sku", sku)
                    .putExtra("resultCode", resultCode)
                    .putExtra("response", response);
            return PendingIntent.getActivity(context, sku.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
