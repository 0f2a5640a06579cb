/*
 * Fetches promotion and SMS limit values from Firebase Remote Config, copies them into the app's
 * private SharedPreferences and tells a callback whether a promotion is active. The flow is
 * fetchRemoteConfig, then on success storeConfig, which writes five values and reports the result
 * of isPromoActive. isPromoActive can also be called alone and only uses whatever was last stored.
 */
package app.backup;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import gmin.app.reservations.hr2g.free.R;

import java.util.Locale;

public class RemoteConfigManager {

    private void storeConfig(Context context, Handler.Callback callback, String langs, long unixFrom, long unixUntil,
                             long maxSms4Bmp, long maxSmsPerDay) {

        // Uses the same preferences file, named after the package, that isPromoActive reads.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();

        ed.putString(context.getString(R.string.FCMRC_CMTX_101), langs);
        ed.putLong(context.getString(R.string.FCMRC_CMTX_102), unixFrom);
        ed.putLong(context.getString(R.string.FCMRC_CMTX_103), unixUntil);
        ed.putLong(context.getString(R.string.FCMRC_CMTX_7012), maxSms4Bmp);
        ed.putLong(context.getString(R.string.FCMRC_CMTX_7112), maxSmsPerDay);
        // commit returns only after the write, so isPromoActive below sees the new values.
        ed.commit();

        if (callback != null) {
            Handler delHandler = new Handler(callback);
            Message msg = new Message();
            // arg1 is 1 when the freshly stored language list and time window both match, and 0
            // otherwise.
            if(!isPromoActive(context)) msg.arg1 = 0;
            else msg.arg1 = 1;
            delHandler.sendMessage(msg);
        }

    }

    public boolean isPromoActive(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Defaults: with no language list the promotion is inactive, and missing times read as -1,
        // which fails the window test.
        String langs = prefs.getString(context.getString(R.string.FCMRC_CMTX_101),null);
        long unixFrom = prefs.getLong(context.getString(R.string.FCMRC_CMTX_102),-1);
        long unixUntil = prefs.getLong(context.getString(R.string.FCMRC_CMTX_103),-1);
        long maxSms4Bmp = prefs.getLong(context.getString(R.string.FCMRC_CMTX_7012),1);

        if(langs == null) return false;

        // Splits a comma-separated list of language codes and compares each entry, unchanged,
        // case-insensitively with the default locale's language. For example, "en,de" matches a
        // German locale.
        String[] langIDs = langs.split(",");
        boolean idFound = false;
        for(int i=0;i<langIDs.length;i++) {
            if (langIDs[i].toLowerCase().equals(Locale.getDefault().getLanguage().toLowerCase())) {
                idFound = true;
                break;
            }
        }
        if(!idFound) return false;

        // Both bounds are compared with currentTimeMillis, so they are treated as milliseconds;
        // both ends are exclusive.
        if(System.currentTimeMillis() > unixFrom && System.currentTimeMillis() < unixUntil)
            return true;

        return false;

    }

    public void fetchRemoteConfig(final Activity activity, final Handler.Callback callback)
    {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.u(new a6.n_2.b_2()
                .d(60L)
                .c());

        remoteConfig.w(R.xml.fb_rcfg_ad_defaults);

        // The listener is tied to the activity. Only a successful task stores values; a failed one
        // leaves the preferences and the callback untouched.
        remoteConfig.i()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {

                            // The same string resources serve as remote parameter names and local
                            // preference keys, so each value keeps one name in both places.
                            String langs = remoteConfig.getString(activity.getString(R.string.FCMRC_CMTX_101));
                            long unixFrom = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_102));
                            long unixUntil = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_103));
                            long maxSms4Bmp = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_7012));
                            long maxSmsPerDay = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_7112));

                            storeConfig(activity, callback, langs, unixFrom, unixUntil, maxSms4Bmp, maxSmsPerDay);
                        }
                    }
                });
    }


}
