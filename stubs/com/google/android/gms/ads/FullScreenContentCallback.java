// Stand-in for the Mobile Ads SDK's full-screen ad callback
// (com.google.android.gms.ads.FullScreenContentCallback), which no registry here serves. Keeps the
// shrunk names AdLoaderTask overrides: b() = dismissed, e() = shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void b() {
    }

    public void e() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
