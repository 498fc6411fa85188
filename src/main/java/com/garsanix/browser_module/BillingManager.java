/*
 * Wraps a Play Billing client for one activity: the constructor builds the client with this object
 * as its purchase listener and connects at once, reporting onReady only if setup succeeds.
 * Purchases reach the caller by two routes, a query through refreshPurchases and the update
 * callback after a buy, and both pass through onPurchasesUpdated, which keeps only purchases whose
 * signature checks out. Calls that need the service go through runWhenConnected, which starts a
 * new connection when setup has not finished or the service dropped. The connection state lives in
 * setupFinished and responseCode, both written by the connection callback.
 */
package com.garsanix.browser_module;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingListener {
        void onPurchasesLoaded(List<Purchase> purchases);
        void onReady();
    }

    private Activity activity;
    private BillingListener listener;
    private BillingClient billingClient;
    /**
     * Shared by both purchase routes: a query clears it first, while buy results are appended, so
     * it grows until the next query. The listener receives this list itself.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * True only between a successful setup and a disconnect; runWhenConnected reads it to decide
     * whether to connect again.
     */
    private boolean setupFinished = false;
    /**
     * Code from the latest setup attempt, -1 until the first callback arrives; callers compare it
     * with 0 to tell whether billing came up.
     */
    private int responseCode = -1;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .build();
        // onReady is passed as the connection callback, so it fires only when setup returns OK; a
        // failed setup never calls it.
        startConnection(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    private void handleQueryResult(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, quit.
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            Log.w("Billing",
                "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }

        Log.d("Billing", "Query inventory was successful.");
        // Cleared only after a good result, so a failed query keeps the last known purchases.
        purchases.clear();
        // Reuses the update path so queried purchases are filtered by signature and reported the
        // same way as new ones.
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
    }

    private void addValidPurchase(Purchase purchase) {
        // A purchase whose JSON and signature don't verify, or whose check throws, is dropped
        // without notice to the listener.
        if(!isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }
        purchases.add(purchase);
    }

    private void launchBillingFlow(String sku, String type, ArrayList oldSkus) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(type)
                .setOldSkus(oldSkus)
                .build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    private void launchBillingFlowWhenReady(final String sku, final ArrayList<String> oldSkus, final String type) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                launchBillingFlow(sku, type, oldSkus);
            }
        });
    }

    /**
     * When setup hasn't finished, a new connection attempt carries the task, which then runs only
     * if that setup returns OK; otherwise it is not retried.
     */
    private void runWhenConnected(final Runnable executeOnSuccess) {
        if(setupFinished) {
            executeOnSuccess.run();
        } else {
            startConnection(executeOnSuccess);
        }
    }

    private boolean isSignatureValid(String SignedData, String Signature) {
        try {
            return SignatureVerifier.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", SignedData, Signature);
        }catch(IOException e) {
            Log.e("Billing","Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    private void queryPurchases() {
        if (billingClient == null) {
            return;
        }
        try {
            // Only in-app products are queried; subscriptions are not part of the result.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            purchasesResult.getResponseCode();
            handleQueryResult(purchasesResult);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
        // A non-OK code or a null list leaves the stored purchases as they were and doesn't call
        // the listener.
        if(responseCode == BillingClient.BillingResponse.OK && list != null) {
            for(Purchase purchase : list) {
                addValidPurchase(purchase);
            }
            listener.onPurchasesLoaded(purchases);
        }
    }

    public void startConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d("Billing", "Setup finished. Response code: " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    setupFinished = true;
                    if(onConnected != null) {
                        onConnected.run();
                    }
                }
                // Recorded for every setup result, OK or not, after the task has run.
                BillingManager.this.responseCode = responseCode;
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Cleared so that the next runWhenConnected connects again instead of calling a
                // dropped service.
                setupFinished = false;
            }
        });
    }

    public void buy(String sku, String type) {
        // No old SKUs are given, so no existing purchase is being swapped by this flow.
        launchBillingFlowWhenReady(sku, null, type);
    }

    public void refreshPurchases() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        };
        try {
            runWhenConnected(r);
        } catch(Exception e) {

        }
    }

    public void destroy() {
        Log.d("Billing", "Destroying the billing manager.");
        // The client is released only when it reports ready; otherwise it stays set and later
        // calls still reach it.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
