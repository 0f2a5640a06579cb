// Stand-in for Google Play Billing's result (com.android.billingclient.api.BillingResult); see
// BillingClient. b() = getResponseCode (shrunk name kept).
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }
}
