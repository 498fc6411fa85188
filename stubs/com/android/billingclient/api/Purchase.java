// Stand-in for Google Play Billing 1.x, which no registry serves: a billing service that answers unpaid.
// It is no real store. Only a test's own call to Purchase.handToStore may give it a purchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsed = new JSONObject(originalJson);
    }

    /** For a test's own call only: the store then reports this purchase as owned. */
    public static void handToStore(Purchase purchase) {
        owned.add(purchase);
    }

    static List<Purchase> ownedPurchases(String skuType) {
        return new ArrayList<>(owned);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
