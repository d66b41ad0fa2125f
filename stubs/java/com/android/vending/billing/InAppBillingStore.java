/*
 * Stand-in for the store's side of in-app billing (not available here). It never sells: every
 * SKU is offered, and the purchase screen always hands back purchaseState 1, not bought.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class InAppBillingStore extends IInAppBillingService.Stub {
    static final String LOGCAT = "InAppBillingStore";
    private final Context context;

    public InAppBillingStore(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Every SKU asked for gets a fixed $0.99 price and its own id as title. The real store
            // answers only for products it has, with their set prices.
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$0.99\",\"title\":\""
                    + sku + "\"}");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.d(LOGCAT, "getBuyIntent " + sku);
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE");
        purchaseScreen.putExtra("RESPONSE_CODE", 0);
        purchaseScreen.putExtra("INAPP_PURCHASE_DATA", "{\"packageName\":\"" + packageName + "\",\"productId\":\""
                + sku + "\",\"purchaseState\":1,\"developerPayload\":\"" + developerPayload + "\"}");
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, 0));
        return answer;
    }
}
