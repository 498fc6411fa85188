// Stand-in for Google Play Billing 1.x, which no registry serves: a billing service that answers unpaid.
// It is no real store. Only a test's own call to Purchase.handToStore may give it a purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
