// Stand-in for the Mobile Ads SDK's interstitial ad (com.google.android.gms.ads.interstitial.InterstitialAd),
// which no registry here serves. load() never delivers an ad, so no instance ever exists.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class InterstitialAd {

    /** There is no ad server here: the callback is never called, as with a load that never ends. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
