// Stand-in for Google Play Billing's listener (com.android.billingclient.api.PurchaseHistoryResponseListener); see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
