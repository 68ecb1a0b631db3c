// Stand-in for Play Billing's acknowledgement parameters (the purchase token).
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public String token;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String token) {
            params.token = token;
            return this;
        }

        /**
         * Unlike Play Billing's, this build accepts a missing token.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
