// Stand-in for Google Play Billing's purchase (com.android.billingclient.api.Purchase); see
// BillingClient. Shrunk names kept: e() = getSkus, c() = getPurchaseToken, b() = getPurchaseTime.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final List<String> skus;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(List<String> skus, String purchaseToken, long purchaseTime) {
        this.skus = skus;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public List<String> e() {
        return skus;
    }

    public String c() {
        return purchaseToken;
    }

    public long b() {
        return purchaseTime;
    }
}
