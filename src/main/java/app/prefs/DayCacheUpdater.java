package app.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.wdg.MyAppWidgetProvider;
import gmin.app.reservations.hr2g.free.wdg.WidgetService;

import app.backup.DatabaseHelper;

/**
 * Keeps what is drawn from a day's appointments current after a change of that day: the
 * home-screen widget shows one day (MyAppWidgetProvider.getShownDay) and is redrawn when the
 * changed day is that day. Mode 1 is called after rows were added to the day, mode 2 before rows
 * leave it; either way the redraw is posted to the main thread, so it reads the table once the
 * caller's change is done.
 */
public class DayCacheUpdater {

    /** The appointment's current day; nothing happens for a row that is gone or in the cache (day -1). */
    public static void update(long appointmentId, int mode, Context ctx, DatabaseHelper dbHelper) {
        ContentValues values = AppointmentDb.getAppointmentValues(appointmentId, ctx, dbHelper);
        if (values == null)
            return;
        update(values.getAsInteger(ctx.getString(R.string.tc_rsv_year)),
                values.getAsInteger(ctx.getString(R.string.tc_rsv_month)),
                values.getAsInteger(ctx.getString(R.string.tc_rsv_day)), mode, ctx, dbHelper);
    }

    public static void update(int year, int month, int day, int mode, Context ctx, DatabaseHelper dbHelper) {
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(MyAppWidgetProvider.getShownDay());
        if (shown.get(Calendar.YEAR) != year || shown.get(Calendar.MONTH) != month
                || shown.get(Calendar.DAY_OF_MONTH) != day)
            return;

        final Context appContext = ctx.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WidgetService.refreshAll(appContext);
            }
        });
    }
}
