/*
 * Works out the expiry of purchased products from timestamps kept in the package-named
 * SharedPreferences, where each product key maps to a millisecond value. Each product has a fixed
 * length in days, which is added to its stored value. The static is...Active checks take the
 * latest end across one product family's keys and compare it with the current clock. formatExpiry
 * and isExpired apply the same per-key lengths to a value the caller supplies, and canStartTrial
 * combines the advert-free check with a separate trial marker.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProductExpiry {
    //"Advert free" product key
    private  static String adb100 = "adb.100";
    private  static String adb180 = "adb.180";

    //"Website online calendar" product key
    private  static String webcal30 = "webcal.30";
    /**
     * These strings serve both as SharedPreferences keys and as the values compared in
     * formatExpiry and isExpired; webcal30 and webcal360 have no getter.
     */
    private  static String webcal100 = "webcal.100";
    private  static String webcal180 = "webcal.180";
    private  static String webcal360 = "webcal.360";

    //Notify by Calendar product key
    private static String ntbcp180 = "ntbcp.180";

    public static String getAdb100() {
        return adb100;
    }

    public static String getAdb180() {
        return adb180;
    }

    public static String getNtbcp180() {
        return ntbcp180;
    }

    public static String getWebcal100() {
        return webcal100;
    }

    public static String getWebcal180() {
        return webcal180;
    }

    public static String formatExpiry(Context _context, String _productKey, long _expiryValue) {
        if (_productKey == null || _productKey.isEmpty()) {
            return "";
        }

        // Days per key are: adb.100 101, adb.180 183, webcal.30 32, webcal.100 100, webcal.180
        // 183, webcal.360 366 and ntbcp.180 183. An unknown non-empty key adds nothing, so its raw
        // value is taken as the expiry itself. For example, 1,000,000,000,000 with adb.100 becomes
        // 1,000,000,000,000 + 8,726,400,000 = 1,008,726,400,000. The leading long literal keeps
        // the product in long arithmetic.
        if (!_productKey.equals(ntbcp180)) {
            if(_productKey.equals(adb100))
                _expiryValue += 1000l * 60l * 60l * 24l * 101l;
            else if(_productKey.equals(adb180))
                _expiryValue += 1000l * 60l * 60l * 24l * 183l;
            else if(_productKey.equals(webcal30))
                _expiryValue += 1000l * 60l * 60l * 24l * 32l;
            else if(_productKey.equals(webcal100))
                _expiryValue += 1000l * 60l * 60l * 24l * 100l;
            else if(_productKey.equals(webcal180))
                _expiryValue += 1000l * 60l * 60l * 24l * 183l;
            else if(_productKey.equals(webcal360))
                _expiryValue += 1000l * 60l * 60l * 24l * 366l;
        } else {
            //Notify by Calendar product
            _expiryValue += 1000l * 60l * 60l * 24l * 183l;
        }

        // A past expiry gives the same empty string as an empty key, so a caller cannot tell the
        // two cases apart.
        if (_expiryValue < System.currentTimeMillis()) {
            return "";
        }

        //Convert expiry milliseconds to readable format
        Calendar wCal = Calendar.getInstance();
        wCal.setTimeInMillis(_expiryValue);
        // The value is read into a Calendar from Calendar.getInstance, which uses the device's
        // default time zone.
        return DateTimeFormats.formatFullDateTime(_context,wCal);
    }

    //True while an "advert free" product is active, otherwise only when no trial has been started yet
    public static boolean canStartTrial(Context _context) {
        SharedPreferences shPref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        // The trial marker key comes from the FCMRC_CMTX_7012 resource. A stored value of 0 or
        // less, including the missing-key default, means no trial has been recorded.
        long trialStarted = shPref.getLong(_context.getString(R.string.FCMRC_CMTX_7012),0);  //Not offered yet
        long adb = 0;
        // adb ends as the later of the two advert-free end times. A missing key reads 0, giving an
        // end 101 or 183 days after the epoch, which lies in the past and so counts as inactive.
        if(adb < shPref.getLong(adb100,0) + 1000l * 60l * 60l * 24l * 101l ) {
            adb = shPref.getLong(adb100, 0) + 1000l * 60l * 60l * 24l * 101l;
        }
        if(adb < shPref.getLong(adb180,0) + 1000l * 60l * 60l * 24l * 183l) {
            adb = shPref.getLong(adb180, 0) + 1000l * 60l * 60l * 24l * 183l;
        }
        // Once advert-free has ended, the result depends only on the trial marker; while it is
        // active, the method returns true whatever the marker holds.
        if(adb < System.currentTimeMillis()) {
            return (trialStarted < 1);  //Not offered yet
        }

        return true;
    }

    //Verify status of "advert free" product
    public static boolean isAdFreeActive(Context _context) {
        // Uses the same later-end computation as canStartTrial. Because of >=, the end instant
        // itself still counts as active.
        SharedPreferences shPref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        long adb = 0;
        if(adb < shPref.getLong(adb100,0) + 1000l * 60l * 60l * 24l * 101l ) {
            adb = shPref.getLong(adb100, 0) + 1000l * 60l * 60l * 24l * 101l;
        }
        if(adb < shPref.getLong(adb180,0) + 1000l * 60l * 60l * 24l * 183l) {
            adb = shPref.getLong(adb180, 0) + 1000l * 60l * 60l * 24l * 183l;
        }
        return (adb >= System.currentTimeMillis());
    }

    //Verify status of the "Notify by Calendar" product
    public static boolean isNtbcpActive(Context _context) {
        SharedPreferences shPref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        long ntbcp = 0;
        if(ntbcp < shPref.getLong(ntbcp180,0) + 1000l * 60l * 60l * 24l * 183l) {
            ntbcp = shPref.getLong(ntbcp180, 0) + 1000l * 60l * 60l * 24l * 183l;
        }
        return (ntbcp >= System.currentTimeMillis());
    }

    //Verify status of "Website online calendar" product
    public static boolean isWebcalActive(Context _context) {
        SharedPreferences shPref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        long webcal = 0;
        // The four web calendar keys are folded the same way. For example, webcal.30 stored at T
        // and webcal.100 stored 50 days before T give ends of T+32 days and T+50 days, so the
        // later one decides.
        if(webcal < shPref.getLong(webcal30,0) + 1000l * 60l * 60l * 24l * 32l ) {
            webcal = shPref.getLong(webcal30, 0) + 1000l * 60l * 60l * 24l * 32l;
        }
        if(webcal < shPref.getLong(webcal100,0) + 1000l * 60l * 60l * 24l * 100l ) {
            webcal = shPref.getLong(webcal100, 0) + 1000l * 60l * 60l * 24l * 100l;
        }
        if(webcal < shPref.getLong(webcal180,0) + 1000l * 60l * 60l * 24l * 183l) {
            webcal = shPref.getLong(webcal180, 0) + 1000l * 60l * 60l * 24l * 183l;
        }
        if(webcal < shPref.getLong(webcal360,0) + 1000l * 60l * 60l * 24l * 366l) {
            webcal = shPref.getLong(webcal360, 0) + 1000l * 60l * 60l * 24l * 366l;
        }
        return (webcal >= System.currentTimeMillis());
    }

    //Expired at
    public boolean isExpired(String _productKey, long _expiryValue){
        if (_productKey == null || _productKey.isEmpty()) {
            return true;
        }

        // Uses the same day table as formatExpiry, so for any key this returns true exactly when
        // formatExpiry would return an empty string. Unlike the other checks, it needs an
        // instance.
        if (!_productKey.equals(ntbcp180)) {
            if(_productKey.equals(adb100))
                _expiryValue += 1000l * 60l * 60l * 24l * 101l;
            else if(_productKey.equals(adb180))
                _expiryValue += 1000l * 60l * 60l * 24l * 183l;
            else if(_productKey.equals(webcal30))
                _expiryValue += 1000l * 60l * 60l * 24l * 32l;
            else if(_productKey.equals(webcal100))
                _expiryValue += 1000l * 60l * 60l * 24l * 100l;
            else if(_productKey.equals(webcal180))
                _expiryValue += 1000l * 60l * 60l * 24l * 183l;
            else if(_productKey.equals(webcal360))
                _expiryValue += 1000l * 60l * 60l * 24l * 366l;
        } else {
            //Notify by Calendar product
            _expiryValue += 1000l * 60l * 60l * 24l * 183l;
        }

        return _expiryValue < System.currentTimeMillis();
    }

    //Product keys
    public List<String> getProductKeys(){
        // Lists five keys in a fixed order; webcal.30 and webcal.360 are not included.
        List<String> keys = new ArrayList<>();
        keys.add(this.getAdb100());
        keys.add(this.getAdb180());
        keys.add(this.getWebcal100());
        keys.add(this.getWebcal180());
        keys.add(this.getNtbcp180());
        return keys;
    }
}
