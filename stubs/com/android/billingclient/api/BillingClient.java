// Stand-in for Google Play Billing's client (com.android.billingclient.api.BillingClient). The library
// is served, but it needs the Play Store's billing service, which this machine does not have. Keeps
// PurchaseProdAct's shrunk names (Builder b() = enablePendingPurchases, a() = build). The connection
// succeeds and every query answers OK: no product is offered and, unless a test recorded one with
// recordPurchaseForTest, nothing was ever bought. launchBillingFlow takes no payment and records
// nothing. Answers come on the main thread, as the library gives them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Purchases recorded by tests, in the order recorded; shared by every client in the process. */
    private static final List<PurchaseHistoryRecord> recordedPurchases = new ArrayList<>();
    /** Tokens of recorded purchases that have been consumed. */
    private static final List<String> consumedTokens = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    /**
     * For tests only (nothing in the app calls it): records that the product sku was bought at
     * purchaseTime (ms), as the store would. Later purchase and history queries return it. Returns
     * the purchase token.
     */
    public static String recordPurchaseForTest(String sku, long purchaseTime) {
        String token = UUID.randomUUID().toString();
        synchronized (recordedPurchases) {
            recordedPurchases.add(new PurchaseHistoryRecord(Collections.singletonList(sku), token, purchaseTime));
        }
        return token;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /** Owned (recorded and not yet consumed) purchases. */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<Purchase> owned = new ArrayList<>();
        synchronized (recordedPurchases) {
            for (PurchaseHistoryRecord r : recordedPurchases) {
                if (!consumedTokens.contains(r.c())) {
                    owned.add(new Purchase(r.e(), r.c(), r.b()));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(code), owned);
            }
        });
    }

    /** No product is offered here. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(code), new ArrayList<SkuDetails>());
            }
        });
    }

    /** Every recorded purchase, consumed or not. */
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<PurchaseHistoryRecord> history = new ArrayList<>();
        synchronized (recordedPurchases) {
            history.addAll(recordedPurchases);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(new BillingResult(code), history);
            }
        });
    }

    /**
     * OK for the token of a recorded purchase not consumed yet, which is then no longer owned;
     * ITEM_NOT_OWNED otherwise.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int result = BillingResponseCode.ITEM_NOT_OWNED;
        if (!connected) {
            result = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (recordedPurchases) {
                for (PurchaseHistoryRecord r : recordedPurchases) {
                    if (r.c().equals(params.getPurchaseToken()) && !consumedTokens.contains(r.c())) {
                        consumedTokens.add(r.c());
                        result = BillingResponseCode.OK;
                    }
                }
            }
        }
        final int code = result;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken());
            }
        });
    }

    /** There is no store screen here to take a payment: nothing is bought or recorded. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
