/*
 * Parses one JSON purchase record into public string fields, storing orderId as googleId; absent
 * keys become empty strings.
 */
package com.elrarix.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingBean {

    public String productId;
    public String purchaseTime;
    public String developerPayload;
    public String purchaseToken;
    public String googleId;

    public BillingBean(String purchaseData) {
        try {
            // Invalid JSON is only logged, leaving every field null rather than empty.
            JSONObject jsonObject = new JSONObject(purchaseData);
            productId = jsonObject.optString("productId", "");
            purchaseTime = jsonObject.optString("purchaseTime", "");
            developerPayload = jsonObject.optString("developerPayload", "");
            purchaseToken = jsonObject.optString("purchaseToken", "");
            googleId = jsonObject.optString("orderId", "");
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
