// Stand-in for the Mobile Ads SDK's banner size (com.google.android.gms.ads.AdSize), which no
// registry here serves. Only the shrunk anchored adaptive size call AdBanner makes: a(Context, int).
package ads;

import android.content.Context;

public class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /**
     * getCurrentOrientationAnchoredAdaptiveBannerAdSize: keeps the width in dp that the caller
     * measured; no banner is ever drawn here, so no height is worked out.
     */
    public static AdSize a(Context context, int width) {
        return new AdSize(width);
    }
}
