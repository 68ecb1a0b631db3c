// Stand-in for Play Billing's purchase (the store's JSON for one purchase) and purchase query result.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final JSONObject json;

    /**
     * Play Billing's constructor takes the purchase JSON and its signature; this stub takes the
     * JSON only.
     */
    public Purchase(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        public PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return result;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
