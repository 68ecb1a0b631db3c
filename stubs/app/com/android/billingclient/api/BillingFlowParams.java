// Stand-in for Play Billing's flow parameters (the short-form c.a.a.a.r with a builder).
package com.android.billingclient.api;

import c.a.a.a.r;

public class BillingFlowParams extends r {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.a = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
