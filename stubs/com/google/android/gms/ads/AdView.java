// Stand-in for the Mobile Ads SDK's banner view (com.google.android.gms.ads.AdView), which no registry
// here serves. A plain View that starts GONE, measures to nothing and never loads or shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ads.AdSize;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad is ever shown, so the view takes no room even when a caller makes it visible.
        setMeasuredDimension(0, 0);
    }

    /** No ad ever loads or fails here, so the listener is never called. */
    public void setAdListener(AdListener listener) {
    }

    /** Size and unit id name the ad to request; nothing is requested here. */
    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String id) {
    }

    /** There is no ad server here: nothing is requested and the view stays empty. */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
