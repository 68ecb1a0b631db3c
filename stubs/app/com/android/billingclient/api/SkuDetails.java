// Stand-in for Play Billing's SKU details (the store's JSON for one SKU).
package com.android.billingclient.api;

import org.json.JSONException;

import c.a.a.a.w;

public class SkuDetails extends w {

    public SkuDetails(String json) throws JSONException {
        super(json);
    }

    public String getTitle() {
        return b.optString("title");
    }

    public String getPrice() {
        return b.optString("price");
    }
}
