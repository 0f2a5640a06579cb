// Stand-in for Google Play Billing's listener (com.android.billingclient.api.BillingClientStateListener); see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
