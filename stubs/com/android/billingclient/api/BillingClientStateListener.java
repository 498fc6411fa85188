// Stand-in for Google Play Billing 1.x, which no registry serves: a billing service that answers unpaid.
// It is no real store. Only a test's own call to Purchase.handToStore may give it a purchase.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
    void onBillingServiceDisconnected();
}
