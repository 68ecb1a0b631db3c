/*
 * Gson maps the JSON field PurchaseResult onto this boolean.
 */
package app.billing.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseResponse {

    @SerializedName("PurchaseResult")
    public boolean purchaseResult ;
}
