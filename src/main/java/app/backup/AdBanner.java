/*
 * Puts one banner AdView into a given LinearLayout, sized to the screen width in
 * density-independent units, and loads it with a request built by AdConsent. The top and bottom
 * variants differ only in the unit id and in the flag they pass to loadAd.
 */
package app.backup;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import ads.AdSize;
import ads.init.InitListener;
import ads.init.InitStatus;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdBanner {
    /**
     * Converts the display's pixel width to dp by dividing by density. For example, 1080 px at
     * density 2.75 gives 392 after the int cast truncates, and that width is passed with the
     * activity to AdSize.a.
     */
    private AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.a(activity, adWidth);
    }

    private void loadAd(Activity activity, AdView adView, boolean bottom) {
        AdConsent adConsent = new AdConsent();
        adView.setAdSize(getAdSize(activity));
        // The request receives the negation of bottom, so the top banner passes true and the
        // bottom banner passes false.
        adView.loadAd(adConsent.createCollapsibleAdRequest(activity, !bottom));
    }

    public void showTopBanner(Activity activity, LinearLayout layout) {
        MobileAds.a(activity, new InitListener() {
            @Override
            public void onInitialized(InitStatus status) {
            }
        });

        // Clearing the layout first leaves it holding only the new banner each time this is
        // called.
        layout.removeAllViews();
        AdView adView = new AdView(activity);
        layout.addView(adView);
        adView.setAdUnitId("YOUR_TOP_BANNER_AD_UNIT_ID");
        loadAd(activity, adView, false);
    }

    public void showBottomBanner(Activity activity, LinearLayout layout) {
        MobileAds.a(activity, new InitListener() {
            @Override
            public void onInitialized(InitStatus status) {
            }
        });

        layout.removeAllViews();
        AdView adView = new AdView(activity);
        layout.addView(adView);
        adView.setAdUnitId("YOUR_BOTTOM_BANNER_AD_UNIT_ID");
        loadAd(activity, adView, true);
    }
}
