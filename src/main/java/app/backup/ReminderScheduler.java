/*
 * Tracks, in the app's private SharedPreferences, when co and grid data last changed and when each
 * was last successfully sent to the web calendar. It starts ConnMonitorSrvc when a change is still
 * unsent. recordWebCalUpdate stores a change timestamp and starts SrvcWebCal for that data type,
 * and the recordSuccessful methods store the matching sync timestamps. hasPendingCoDataUpdate and
 * hasPendingGridDataUpdate compare each pair, and startConnMonitorIfNeeded uses them after
 * checking that the web calendar is active and configured.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.ConnMonitorSrvc;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.webcal.SrvcWebCal;

public class ReminderScheduler {

    /**
     * All four getters read the same preferences file, named after the package, and return -1 when
     * a key was never written.
     */
    private static long getLastGridDataUpdate(Context context) { //the last grid data update time
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getLong(context.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), -1);
    }

    private static long getLastCoDataUpdate(Context context) { //the last co data update time
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getLong(context.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), -1);
    }

    private static long getLastSuccessfulCoDataUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getLong(context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), -1);
    }

    private static long getLastSuccessfulGridDataUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getLong(context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), -1);
    }

    /**
     * Pending means the last change is newer than the last successful sync. With a change at 500
     * and a sync at 300 it returns true; a change at 100 with no recorded sync (-1) gives true;
     * with neither recorded, -1 > -1 is false. Equal timestamps count as synced.
     */
    public static boolean hasPendingCoDataUpdate(Context ctx) {
        long unsynced =  getLastCoDataUpdate(ctx);
        long synced =  getLastSuccessfulCoDataUpdate(ctx);
        return unsynced > synced;
    }

    /**
     * Same rule as for co data, applied to the grid timestamps.
     */
    public static boolean hasPendingGridDataUpdate(Context ctx) {
        long unsynced =  getLastGridDataUpdate(ctx);
        long synced =  getLastSuccessfulGridDataUpdate(ctx);
        return unsynced > synced;
    }

    /**
     * Starts ConnMonitorSrvc only when the web calendar is active and configured
     * and there are pending changes.
     */
    public static void startConnMonitorIfNeeded(Context ctx) {
        if (!ProductExpiry.isWebcalActive(ctx))
            return;

        if (!SrvcWebCal.isConfigured(ctx))
            return;

        // Only if there is something to sync
        if (!hasPendingCoDataUpdate(ctx) && !hasPendingGridDataUpdate(ctx))
            return;

        // Start ConnMonitorSrvc as a foreground service
        Intent conIntent = new Intent(ctx, ConnMonitorSrvc.class);
        // The action string and the "db" extra set to true travel with the start request to
        // ConnMonitorSrvc.
        conIntent.setAction("ConnMonitorSrvc:start");
        conIntent.putExtra("db", true);
        // ContextCompat calls startForegroundService on API 26 and later and startService on older
        // releases.
        ContextCompat.startForegroundService(ctx, conIntent);
    }

    public ReminderScheduler() {
    }

    /**
     * Store the timestamp when data was last updated (need this to decide if
     * a web sync is needed or not)
     *
     * @param timestamp
     *            current timestamp
     * @param webUpdateType
     *            1 for co data, 2 for grid data
     */
    public void recordWebCalUpdate(Context ctx, long timestamp, int webUpdateType) {
        // Writes go to the same preferences file the private getters read, so hasPending checks
        // see these values.
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
            // Type 1 starts SrvcWebCal with "GDC" and stores the co timestamp, and type 2 uses
            // "GDG" with the grid key. Any other type starts nothing and commits an empty edit.
            if (webUpdateType == 1) {
                SrvcWebCal.start2(ctx, "GDC");
                editor.putLong(ctx.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), timestamp);
            } else if (webUpdateType == 2) {
                SrvcWebCal.start2(ctx, "GDG");
                editor.putLong(ctx.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), timestamp);
            }
        // commit writes synchronously, so a hasPending check made right after sees the new value;
        // its boolean result is not checked.
        editor.commit();
    }

    // Names the screens use for recordWebCalUpdate.
    public void schedule(Context ctx, long timestamp, int webUpdateType) { recordWebCalUpdate(ctx, timestamp, webUpdateType); }
    public void logChange(Context ctx, long timestamp, int webUpdateType) { recordWebCalUpdate(ctx, timestamp, webUpdateType); }

    /**
     * Called with a timestamp at least as new as the last co change, this clears the pending
     * state. For example, a change at 500 and a success at 500 give 500 > 500, which is false.
     */
    public void recordSuccessfulCoDataUpdate(Context ctx, long timestamp) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(ctx.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), timestamp);
        editor.commit();
    }

    /**
     * Same as the co variant, for the grid timestamps checked by hasPendingGridDataUpdate.
     */
    public void recordSuccessfulGridDataUpdate(Context ctx, long timestamp) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(ctx.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), timestamp);
        editor.commit();
    }

}
