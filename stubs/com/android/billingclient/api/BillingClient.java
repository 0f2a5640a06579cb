// Stand-in for Google Play Billing's client (com.android.billingclient.api.BillingClient). The library
// is served, but it needs the Play Store's billing service, which this machine does not have. Keeps
// PurchaseProdAct's shrunk names (Builder b() = enablePendingPurchases, a() = build). The connection
// succeeds and every query answers OK: each product asked for is listed, its sku as its description
// and a price that says it is not sold here, and, unless a test recorded one with
// recordPurchaseForTest, nothing was ever bought. Recorded purchases are kept in the stand-in's own
// preferences file of the application, so they last as long as its data. launchBillingFlow takes
// no payment and records nothing, so the purchases listener is never called. Answers come on the
// main thread, as the library gives them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

    /** Preferences file of the recorded purchases: "purchases", one "token sku time" a line; "consumed", their tokens. */
    private static final String STORE = "com.android.billingclient.stand-in";

    private final Context context;
    private boolean connected;

    private BillingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /** No purchase is ever made here, so the listener is never called. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(context);
        }
    }

    /**
     * For tests only (nothing in the app calls it): records that the product sku was bought at
     * purchaseTime (ms), as the store would. Later purchase and history queries return it. Returns
     * the purchase token.
     */
    public static String recordPurchaseForTest(Context context, String sku, long purchaseTime) {
        String token = UUID.randomUUID().toString();
        synchronized (BillingClient.class) {
            SharedPreferences store = store(context);
            store.edit().putString("purchases", store.getString("purchases", "") + token + " " + sku + " " + purchaseTime + "\n").commit();
        }
        return token;
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /** The recorded purchases, in the order recorded. */
    private static List<PurchaseHistoryRecord> recorded(Context context) {
        List<PurchaseHistoryRecord> purchases = new ArrayList<>();
        for (String line : store(context).getString("purchases", "").split("\n")) {
            if (!line.isEmpty()) {
                String[] f = line.split(" ");
                purchases.add(new PurchaseHistoryRecord(Collections.singletonList(f[1]), f[0], Long.parseLong(f[2])));
            }
        }
        return purchases;
    }

    private static Set<String> consumed(Context context) {
        return store(context).getStringSet("consumed", Collections.<String>emptySet());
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
        synchronized (BillingClient.class) {
            Set<String> consumed = consumed(context);
            for (PurchaseHistoryRecord r : recorded(context)) {
                if (!consumed.contains(r.c())) {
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

    /** When connected, one product for each sku asked for, in their order; none is sold here. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : connected ? params.skus : Collections.<String>emptyList()) {
            details.add(new SkuDetails(sku, sku, "not sold here"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(code), details);
            }
        });
    }

    /** Every recorded purchase, consumed or not. */
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<PurchaseHistoryRecord> history;
        synchronized (BillingClient.class) {
            history = recorded(context);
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
            synchronized (BillingClient.class) {
                Set<String> consumed = new HashSet<>(consumed(context));
                for (PurchaseHistoryRecord r : recorded(context)) {
                    if (r.c().equals(params.getPurchaseToken()) && consumed.add(r.c())) {
                        result = BillingResponseCode.OK;
                    }
                }
                store(context).edit().putStringSet("consumed", consumed).commit();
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
