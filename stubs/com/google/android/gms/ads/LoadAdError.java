// Stand-in for the Mobile Ads SDK's load error (com.google.android.gms.ads.LoadAdError), which no
// registry here serves. The app only receives it in callbacks that never fire here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
