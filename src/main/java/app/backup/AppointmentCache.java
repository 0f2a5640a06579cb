/*
 * Reads and changes rows of the appointment table, whose table and column names all come from
 * string resources. getOccupiedHours scans one day's appointments that are not in the cached state
 * for the earliest start hour and the latest end hour, rounded up. getOccupiedHoursForRange merges
 * those per-day pairs over consecutive days. deleteExpiredAppointments removes old rows through a
 * date built in SQL. updateAppointmentState rewrites a row's state and time fields, recomputes its
 * end time, and then reschedules reminders.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.prefs.ReminderScheduler;

@SuppressLint("Range")
public class AppointmentCache {

    /**
     * Returns {first start hour, last end hour} for one day, or {-1, -1} when the day has no rows
     * outside the cached state. The day is matched on separate year, month and day columns, with
     * the month 0-based as Calendar.MONTH gives it.
     */
    private static int[] getOccupiedHours(Context context, DatabaseHelper myHelper, int year, int month, int day, int nrDays) {
        long nT = System.currentTimeMillis();
        int[] minMax = new int[]{-1, -1}; // min / max hours
        String tblName = context.getResources().getString(R.string.db_tbl_appointment);

        String[] columns = new String[]{
                context.getString(R.string.tc_rsv_hour),
                context.getString(R.string.tc_rsv_minute),
                context.getString(R.string.tc_rsv_end_hour),
                context.getString(R.string.tc_rsv_end_minute)};
        String where;
        where = context.getString(R.string.tc_rsv_state) + " <> ? AND " +
                context.getString(R.string.tc_rsv_year) + " = ? AND " +
                context.getString(R.string.tc_rsv_month) + " = ? AND " +
                context.getString(R.string.tc_rsv_day) + " = ?" ;
        String[] whereArgs;
        // Bound in the order of the placeholders: state, year, month, day. The first excludes rows
        // in the cached state.
        whereArgs = new String[] {
                String.valueOf(context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)),
                String.valueOf(year), String.valueOf(month), String.valueOf(day)
        };

        SQLiteDatabase db = myHelper.getWritableDatabase();
        Cursor c;
        c = db.query(tblName,columns,where, whereArgs,
                null,null,null,null);

        if (c != null && c.moveToFirst()) {
            do {
                int startHour = c.getInt(c.getColumnIndex(context.getString(R.string.tc_rsv_hour)));
                // Start minute and duration are summed so that the end is measured from the top of
                // the start hour. The duration column is stored as -1; the length is the end time.
                int duration = c.getInt(c.getColumnIndex(context.getString(R.string.tc_rsv_minute)));
                duration += DateTimeFormats.minutesBetween(startHour, duration,
                        c.getInt(c.getColumnIndex(context.getString(R.string.tc_rsv_end_hour))),
                        c.getInt(c.getColumnIndex(context.getString(R.string.tc_rsv_end_minute))));
                // Whole hours are added, and leftover minutes round the end up to the next hour.
                // Example: for 9:30 to 10:45, duration is 30 + 75 = 105 if minutesBetween yields
                // 75, so endHour is 9 + 1 = 10, then 11 because 105 % 60 = 45.
                int endHour = startHour + (duration / 60);
                if (( duration % 60) > 0) endHour++;

                // A -1 slot means nothing has been seen yet, so the first row sets both slots and
                // later rows only widen the span.
                if ((minMax[0] == -1) || (startHour < minMax[0])) minMax[0] = startHour;
                if ((minMax[1] == -1) || (endHour > minMax[1])) minMax[1] = endHour;

            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return minMax;
    }

    /**
     * Walks nrDays consecutive days from the start date and widens one {min start, max end} pair
     * from the per-day results. {-1, -1} means no day had appointments. Example: days giving
     * {-1,-1}, {9,12} and {8,11} yield {8,12}.
     */
    public static int[] getOccupiedHoursForRange(Context context, DatabaseHelper dbHelper, int startYear, int startMonth, int startDay, int nrDays) {
        long nT = System.currentTimeMillis();
        int[] minMax = new int[]{-1, -1}; // min / max hours

        nT = System.currentTimeMillis();

        // build calendar
        Calendar cMin = Calendar.getInstance();
        cMin.set(Calendar.YEAR, startYear);
        // The month is 0-based, as Calendar.MONTH expects. Only the date fields are read back from
        // cMin later.
        cMin.set(Calendar.MONTH, startMonth);
        cMin.set(Calendar.DAY_OF_MONTH, startDay);
        cMin.set(Calendar.HOUR_OF_DAY, 1);

        for (int day = 0; day < nrDays; day++) {
            int[] localTimes = getOccupiedHours(context, dbHelper, cMin.get(Calendar.YEAR), cMin.get(Calendar.MONTH), cMin.get(Calendar.DAY_OF_MONTH), nrDays);

            // A day's start is taken only when both values are known and the day's is earlier.
            // While the running value is still -1, it copies the day's value, which may itself be
            // -1.
            if ((minMax[0] != -1) && (localTimes[0] != -1) && (localTimes[0] < minMax[0]) ) {
                minMax[0] = localTimes[0]; // smallest lower time
            } else if (minMax[0] == -1) {
                minMax[0] = localTimes[0]; // initialize lower time
            }

            // Runs after the lower bound is updated. While no day has had data, the upper slot
            // copies the day's end (-1 for an empty day). After that, a day's end replaces it only
            // when that day has data and ends later.
            if ((minMax[0] == -1)
                    || ((localTimes[0] != -1) && (localTimes[1] > minMax[1])) ) {
                minMax[1] = localTimes[1]; // largest upper time
            }

            cMin.add(Calendar.DAY_OF_MONTH, 1);
        }

        return minMax;
    }

    public static boolean insertAppointment(Context context, DatabaseHelper myhelper, int day, int month, int year
        ,int clockHour, int clockMinute, int duration
        , long customerId, long serviceId, ContentValues cvAdditional) {
        boolean nSaved = false;

        return nSaved;
    }


    /**
     * Deletes appointments outside the cached state whose date is nrDaysToKeep or more days before
     * today. Zero or a negative value keeps everything.
     */
    public static void deleteExpiredAppointments(Context context, DatabaseHelper myhelper, int nrDaysToKeep) {
        if (nrDaysToKeep <= 0) { // don't delete reservations
            return;
        }

        Resources resources = context.getResources();
        Calendar cal = Calendar.getInstance();

        String table = context.getResources().getString(R.string.db_tbl_appointment);
        String whereClause = "";
        String[] whereArgs = new String[] { String.valueOf(resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))};
        whereClause += resources.getString(R.string.tc_rsv_state) + " <> ? " // not in cache
                + " AND";
        // Joins the stored year, the 0-based month plus one, and the day into YYYY-MM-DD.
        // substr('0' || x, -2) keeps the last two characters, so month 0 becomes '01', 11 becomes
        // '12', and day 5 becomes '05'. The ISO form orders correctly as text. A malformed date
        // makes strftime return NULL, so that row is kept. SQLite computes DATE('now', ...) in
        // UTC, so with 30, a row dated exactly 30 days before the current UTC date is deleted.
        whereClause += " ( "
            + "strftime('%Y-%m-%d', "
            + resources.getString(R.string.tc_rsv_year) +  "||'-'||"
            + "substr('0' || (" + resources.getString(R.string.tc_rsv_month)  + "+1), -2) ||'-'"
            + "||"+ "substr('0' || (" + resources.getString(R.string.tc_rsv_day)  + "), -2)"
            +  ",  '-0 day' " + ")"
            + " <=  DATE('now', '-" + nrDaysToKeep + " day') "
            + " )";

        SQLiteDatabase db = myhelper.getWritableDatabase();
        db.delete(table,whereClause, whereArgs);

        myhelper.close();
    }


    /**
     * Sets the state of row reservationId and optionally moves its date and start time. It returns
     * false only when no row is found, otherwise true after the update. An argument outside its
     * accepted range leaves that stored field as it is.
     */
    @SuppressLint("Range")
    public static boolean updateAppointmentState(Context context, final DatabaseHelper dbHelper, long reservationId, Integer nState, int year,int month, int day, int hour, int minute) {
        SQLiteDatabase db;
        ContentValues values;
        String table = context.getResources().getString(R.string.db_tbl_appointment);
        final String where = "_id = ?";
        final String[] whereArgs = new String[] {String.valueOf(reservationId)};

        values = new ContentValues();
        // load reservation from db

        ContentValues cvReservation = AppointmentDb.getAppointmentValues(reservationId, context, dbHelper);
        if (cvReservation == null) { // entry not found
            return false;
        }

        // nState is unboxed for this comparison, so null throws. For every other state, the end is
        // recomputed so the appointment keeps its length when its start moves.
        if (nState != context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            // cached reservation - hasn't any time data
            // calculate end of reservation and update db

            int minDuration = DateTimeFormats.minutesBetween(
                    cvReservation.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    cvReservation.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                    cvReservation.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                    cvReservation.getAsInteger(context.getString(R.string.tc_rsv_end_minute)) );

            Calendar mcurrentTime = Calendar.getInstance();
            mcurrentTime.set(Calendar.SECOND, 0);

            // The start is the given hour and minute when in range, else the stored ones. Hour 24
            // passes the check, and the lenient Calendar makes it 0:00 of the next day. Example:
            // stored 10:00 to 11:30 with hour 14 and minute -1 starts at 14:00 and, if
            // minutesBetween yields 90, ends at 15:30.
            mcurrentTime.set(cvReservation.getAsInteger(context.getString(R.string.tc_rsv_year)),
                    cvReservation.getAsInteger(context.getString(R.string.tc_rsv_month)),
                    cvReservation.getAsInteger(context.getString(R.string.tc_rsv_day)),
                    ((hour >= 0) && (hour < 25)) ? hour : cvReservation.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    ((minute >= 0) && (minute < 60)) ? minute : cvReservation.getAsInteger(context.getString(R.string.tc_rsv_minute)));

            mcurrentTime.add(Calendar.MINUTE, minDuration);

            // Only the hour and minute of the end are written. The end's date is not kept in these
            // columns.
            int hourEnd = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int minuteEnd = mcurrentTime.get(Calendar.MINUTE);

            values.put(context.getString(R.string.tc_rsv_end_hour),hourEnd);
            values.put(context.getString(R.string.tc_rsv_end_minute),minuteEnd);
        }

        values.put(context.getResources().getString(R.string.tc_rsv_state), nState);

        // Zero or a negative year or day, or a negative month (months are 0-based), leaves that
        // stored field unchanged.
        if ((year > 0))
            values.put(context.getResources().getString(R.string.tc_rsv_year),year);

        if ((month >= 0))
            values.put(context.getResources().getString(R.string.tc_rsv_month),month);

        if ((day > 0))
            values.put(context.getResources().getString(R.string.tc_rsv_day),day);

        if ((hour >= 0) && (hour < 25) )
            values.put(context.getResources().getString(R.string.tc_rsv_hour),hour);

        if ((minute >= 0) && (minute < 60) )
            values.put(context.getResources().getString(R.string.tc_rsv_minute),minute);

        db = dbHelper.getWritableDatabase();
        db.update(table,values,where, whereArgs);

        // Runs only after the update, so rescheduleAll, given the same helper, works on the
        // changed table.
        new ReminderScheduler().rescheduleAll(context, dbHelper);
        new app.backup.ReminderScheduler().recordWebCalUpdate(context, System.currentTimeMillis(), 2);

        return true;
    }
}
