// Stand-in for Google Play Billing's product details (com.android.billingclient.api.SkuDetails); see
// BillingClient, which makes one for each product asked for, priced as not sold here. Shrunk names kept: a() =
// getDescription, b() = getPrice, c() = getSku.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String description;
    private final String price;

    SkuDetails(String sku, String description, String price) {
        this.sku = sku;
        this.description = description;
        this.price = price;
    }

    public String a() {
        return description;
    }

    public String b() {
        return price;
    }

    public String c() {
        return sku;
    }
}
