// Stand-in for Google Play Billing 1.x, which no registry serves: a billing service that answers unpaid.
// It is no real store. Only a test's own call to Purchase.handToStore may give it a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {
    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    String sku;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }
}
