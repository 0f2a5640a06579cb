/*
 * Decides from stored consent strings whether ads, and personalized ads, may be requested, then
 * builds AdMob ad requests that carry that decision. canShowAds and canShowPersonalizedAds read
 * four strings from the app's default SharedPreferences and test the bit at position 755 in the
 * vendor consent and vendor legitimate-interest strings. They then check fixed purpose positions
 * through the two list helpers, which both rely on isConsentFlagSet. The two request builders call
 * canShowPersonalizedAds on every request and put its outcome, together with collapse settings,
 * into the extras bundle handed to the adapter.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdConsent {

    //Helper to check consent flags
    private boolean isConsentFlagSet(String vendorConsent, int flag) {
        // Positions are 1-based, so flag 755 reads charAt(754). A null string, or one shorter than
        // flag, counts as not set, so the empty default used for a missing preference gives false
        // for every position. Only the character '1' counts as set.
        if (vendorConsent == null)
            return false;

        if (vendorConsent.length() >= flag)
            if (vendorConsent.charAt(flag-1) == '1')
                return true;

        return false;
    }

    //Helper to check if all purposes are consented
    private boolean allPurposesConsented(List<Integer> purposes, String purposeConsents, boolean hasConsent) {
        //Check purposes consent
        for (Integer purpose : purposes) {
            // Every listed purpose must be set in the purpose string. An empty list skips the loop
            // and leaves the result to hasConsent alone.
            if (!isConsentFlagSet(purposeConsents, purpose))
                return false;
        }
        return hasConsent;
    }

    //Helper to check flexible legitimate purposes
    private boolean hasAnyLegitimateInterest(List<Integer> purposes, String vendorConsent, String purposeLIs, boolean hasConsent, boolean hasLI) {
        //Check flexible purposes consent and LIs
        for (Integer purpose : purposes) {
            // A purpose passes by either of two routes: its bit in purposeLIs together with the
            // vendor legitimate-interest bit, or its bit in the string passed as vendorConsent
            // together with the vendor consent bit. The first purpose that fails both routes
            // returns false at once, so every listed purpose must pass one route.
            boolean hasVendorLI = isConsentFlagSet(purposeLIs, purpose) && hasLI;
            boolean hasVendorConsent =  isConsentFlagSet(vendorConsent, purpose) && hasConsent;

            if (!(hasVendorLI || hasVendorConsent))
                return false;
        }
        return true;
    }

    //We return true when the global scope and the legitimate interests scopes have been consented to for
    //the Google ad serving vendor (755)
    public boolean canShowAds(Context context) {

        // The preferences come from the application context, and each missing key falls back to
        // the empty string.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeConsents = sharedPreferences.getString(context.getString(R.string.shPref_iabtcf_pc), "");
        String vendorConsent = sharedPreferences.getString(context.getString(R.string.shPref_iabtcf_vc), "");
        String vendorLI = sharedPreferences.getString(context.getString(R.string.shPref_iabtcf_vli), "");
        String purposeLIs = sharedPreferences.getString(context.getString(R.string.shPref_iabtcf_pli), "");

        // For example, hasConsent is true only when the vendor consent string has at least 755
        // characters and its 755th is '1'.
        boolean hasConsent = isConsentFlagSet(vendorConsent, 755);
        boolean hasLI = isConsentFlagSet(vendorLI, 755);

        List<Integer> purposes_c = new ArrayList<Integer>();
        purposes_c.add(1);
        List<Integer> purposes_li = new ArrayList<Integer>();
        purposes_li.add(2);
        purposes_li.add(7);
        purposes_li.add(9);
        purposes_li.add(10);

        // hasAnyLegitimateInterest receives purposeConsents as its second argument, so the consent
        // route for purposes 2, 7, 9 and 10 is read from the purpose string.
        return (allPurposesConsented(purposes_c, purposeConsents, hasConsent) && hasAnyLegitimateInterest(purposes_li, purposeConsents, purposeLIs, hasConsent, hasLI));
    }

    //We return true when the personalization scope and the Legitimate Interests scopes have been consented to for Google (vendor 755).
    public boolean canShowPersonalizedAds(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String purposeConsents = sharedPreferences.getString(context.getString(R.string.shPref_iabtcf_pc), "");
        String vendorConsent = sharedPreferences.getString(context.getString(R.string.shPref_iabtcf_vc), "");
        String vendorLI = sharedPreferences.getString(context.getString(R.string.shPref_iabtcf_vli), "");
        String purposeLIs = sharedPreferences.getString(context.getString(R.string.shPref_iabtcf_pli), "");

        boolean hasConsent = isConsentFlagSet(vendorConsent, 755);
        boolean hasLI = isConsentFlagSet(vendorLI, 755);

        // The only difference from canShowAds is that purposes 3 and 4 also need consent here, so
        // whenever this returns true, canShowAds does too.
        List<Integer> purposes_c = new ArrayList<Integer>();
        purposes_c.add(1);
        purposes_c.add(3);
        purposes_c.add(4);
        List<Integer> purposes_li = new ArrayList<Integer>();
        purposes_li.add(2);
        purposes_li.add(7);
        purposes_li.add(9);
        purposes_li.add(10);

        return (allPurposesConsented(purposes_c, purposeConsents, hasConsent) && hasAnyLegitimateInterest(purposes_li, purposeConsents, purposeLIs, hasConsent, hasLI));
    }

    public AdRequest createAdRequest(Context context){
        AdRequest adRequest = null;
        try {
            // The bundle is rebuilt on each call with a fresh random UUID as
            // collapsible_request_id, so each request gets its own id. The collapse side is fixed
            // to bottom here.
            Bundle collapsible = new Bundle();
            collapsible.putString("collapsible", "bottom");
            collapsible.putString("collapsible_request_id", UUID.randomUUID().toString());
            // Both branches build the same request and differ only in the value stored under the
            // adRequest_params_npa resource key: "0" when canShowPersonalizedAds passes, "1"
            // otherwise.
            if(canShowPersonalizedAds(context)){
                collapsible.putString(context.getString(R.string.adRequest_params_npa), "0");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, collapsible)
                        .build();
            } else {
                collapsible.putString(context.getString(R.string.adRequest_params_npa), "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, collapsible)
                        .build();
            }
        } catch (Exception exc){
            //Ignore exc
        }
        // Any exception inside the try is swallowed and leaves adRequest null, so callers must
        // handle a null result.
        return adRequest;
    }

    public AdRequest createCollapsibleAdRequest(Context context, boolean inverseCollapseDirection){
        AdRequest adRequest = null;
        try {
            Bundle collapsible = new Bundle();
            // When inverseCollapseDirection is true the bundle gets "top", otherwise "bottom". The
            // rest of the method matches createAdRequest, including the null return on exception.
            collapsible.putString("collapsible", inverseCollapseDirection ? "top" : "bottom");
            collapsible.putString("collapsible_request_id", UUID.randomUUID().toString());
            if(canShowPersonalizedAds(context)){
                collapsible.putString(context.getString(R.string.adRequest_params_npa), "0");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, collapsible)
                        .build();
            } else {
                collapsible.putString(context.getString(R.string.adRequest_params_npa), "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, collapsible)
                        .build();
            }
        } catch (Exception exc){
            //Ignore exc
        }
        return adRequest;
    }

}
