/*
 * Stand-in for Google Play's in-app billing service (v3), which is not rebuilt here: a catalogue and
 * the purchases it owns, in memory. It answers unpaid: it owns nothing, and completes no purchase,
 * until a test's own call (addProduct, completePurchase) says so.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrarix.billing.BillingManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {

    private final Context mContext;
    private final Map<String, String> mPrices = new HashMap<>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>();
    private String mPendingProductId;
    private String mPendingPayload;
    private int mOrders = 0;

    public InAppBillingService(Context context) {
        mContext = context;
    }

    public void addProduct(String productId, String price) {
        mPrices.put(productId, price);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(productId)) {
                Map<String, Object> detail = new LinkedHashMap<>();
                detail.put("productId", productId);
                detail.put("type", "inapp");
                detail.put("price", mPrices.get(productId));
                // Play's details also include title, description, price_amount_micros and
                // price_currency_code; this stub writes only productId, type and price.
                details.add(new JSONObject(detail).toString());
            }
        }
        Bundle bundle = response(BillingManager.BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mPrices.containsKey(sku)) {
            return response(BillingManager.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku)) {
            return response(BillingManager.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        }
        mPendingProductId = sku;
        mPendingPayload = developerPayload;
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = response(BillingManager.BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** The player pays on the purchase screen: returns the Intent that the screen hands back. */
    public Intent completePurchase() {
        // Play's purchase JSON also carries packageName and purchaseState, and its result has an
        // INAPP_DATA_SIGNATURE extra; this stub sends none of these.
        Map<String, Object> purchase = new LinkedHashMap<>();
        purchase.put("orderId", "GPA." + (++mOrders));
        purchase.put("productId", mPendingProductId);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("developerPayload", mPendingPayload);
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        JSONObject data = new JSONObject(purchase);
        mOwned.put(mPendingProductId, data);
        mPendingProductId = null;
        mPendingPayload = null;
        return new Intent().putExtra("RESPONSE_CODE", BillingManager.BILLING_RESPONSE_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data.toString());
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike Play, this stub ignores apiVersion, packageName, type and continuationToken,
        // returns everything in one page and adds no INAPP_DATA_SIGNATURE_LIST.
        Bundle bundle = response(BillingManager.BILLING_RESPONSE_RESULT_OK);
        ArrayList<String> data = new ArrayList<>();
        for (JSONObject purchase : mOwned.values()) {
            data.add(purchase.toString());
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return BillingManager.BILLING_RESPONSE_RESULT_OK;
            }
        }
        return BillingManager.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
