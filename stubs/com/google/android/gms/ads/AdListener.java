// Stand-in for the Mobile Ads SDK's banner listener (com.google.android.gms.ads.AdListener), which no
// registry here serves. Keeps the shrunk names AdLoaderTask overrides (Y, g, n); AdView never calls
// them, since no ad loads here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void Y() {
    }

    public void g() {
    }

    public void n() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
