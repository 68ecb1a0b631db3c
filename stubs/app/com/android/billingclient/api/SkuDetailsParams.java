// Stand-in for Play Billing's SKU query parameters (SKU ids and their type).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    public List<String> skus = new ArrayList<>();
    public String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Play Billing's build throws without a type; this one leaves type null.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
