// Stand-in for the Mobile Ads SDK's error type (com.google.android.gms.ads.AdError), which no registry
// here serves. The app only receives it in callbacks that never fire here.
package com.google.android.gms.ads;

public class AdError {
}
