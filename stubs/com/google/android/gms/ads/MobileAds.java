// Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds), which no
// registry here serves. Only the shrunk initialize call the app makes: a(Context, InitListener).
package com.google.android.gms.ads;

import android.content.Context;

import ads.init.InitListener;
import ads.init.InitStatus;

public class MobileAds {
    private MobileAds() {}

    /**
     * initialize: there is no ad network here, so initialisation is complete at once with nothing
     * started, and the listener hears that straight away.
     */
    public static void a(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInitialized(new InitStatus());
        }
    }
}
