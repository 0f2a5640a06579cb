// Stand-in for the AdMob mediation adapter class (com.google.ads.mediation.admob.AdMobAdapter), which
// no registry here serves. The app only names it as the key of a network extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
