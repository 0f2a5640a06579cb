package app.backup;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmin.app.reservations.hr2g.free.ApptScreens;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

/** The appointment cache as the main screen uses it: into the cache, out onto a day, hour ranges. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentCacheTest {
    Context ctx;
    DatabaseHelper db;
    int ok, inCache;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = ApptScreens.freshDatabase();
        ok = ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
        inCache = ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE);
    }

    String col(int res) { return ctx.getString(res); }

    String when(long id) {
        ContentValues v = AppointmentDb.getAppointmentValues(id, ctx, db);
        return v.get(col(R.string.tc_rsv_year)) + "-" + v.get(col(R.string.tc_rsv_month)) + "-" + v.get(col(R.string.tc_rsv_day))
                + " " + v.get(col(R.string.tc_rsv_hour)) + ":" + v.get(col(R.string.tc_rsv_minute))
                + "-" + v.get(col(R.string.tc_rsv_end_hour)) + ":" + v.get(col(R.string.tc_rsv_end_minute))
                + " state " + v.get(col(R.string.tc_rsv_state));
    }

    @Test
    public void movesThroughTheCacheOntoAJanuaryDay() {
        long id = ApptScreens.book(2031, 2, 12, 10, 0, 1);
        // into the cache: the state changes, the -1 values leave date and time as they were
        assertTrue(AppointmentCache.updateAppointmentState(ctx, db, id, inCache, -1, -1, -1, -1, -1));
        assertEquals("2031-2-12 10:0-10:15 state " + inCache, when(id));
        assertTrue(AppointmentDb.getOkAppointmentsForDay(ctx, db, 2031, 2, 12).isEmpty());

        // out onto 5 January at 9:00 (month 0): the end follows the stored length
        assertFalse(AppointmentCache.insertAppointment(ctx, db, 2032, 0, 5, 9, 0, 15, 2, id, null));
        assertTrue(AppointmentCache.updateAppointmentState(ctx, db, id, ok, 2032, 0, 5, 9, 0));
        assertEquals("2032-0-5 9:0-9:15 state " + ok, when(id));

        assertFalse(AppointmentCache.updateAppointmentState(ctx, db, 9999, ok, 2032, 0, 5, 9, 0));
    }

    long insert(int year, int month, int day, int hour, int minute, int endHour, int endMinute, int state) {
        ContentValues v = new ContentValues();
        v.put(col(R.string.tc_rsv_year), year);
        v.put(col(R.string.tc_rsv_month), month);
        v.put(col(R.string.tc_rsv_day), day);
        v.put(col(R.string.tc_rsv_hour), hour);
        v.put(col(R.string.tc_rsv_minute), minute);
        v.put(col(R.string.tc_rsv_end_hour), endHour);
        v.put(col(R.string.tc_rsv_end_minute), endMinute);
        v.put(col(R.string.tc_rsv_duration), -1);
        v.put(col(R.string.tc_rsv_state), state);
        return db.getWritableDatabase().insertOrThrow(col(R.string.db_tbl_appointment), null, v);
    }

    @Test
    public void occupiedHoursRoundUpToTheHourAcrossMonthEnd() {
        // the editor stores the length as the end time (duration -1)
        insert(2031, 0, 31, 9, 30, 10, 15, ok); // counted to 11
        insert(2031, 1, 1, 14, 0, 15, 0, ok);   // ends 15:00 sharp
        insert(2031, 1, 1, 6, 0, 7, 0, inCache); // cached rows do not count
        assertArrayEquals(new int[]{9, 15}, AppointmentCache.getOccupiedHoursForRange(ctx, db, 2031, 0, 31, 2));
        assertArrayEquals(new int[]{9, 11}, AppointmentCache.getOccupiedHoursForRange(ctx, db, 2031, 0, 31, 1));
        assertArrayEquals(new int[]{-1, -1}, AppointmentCache.getOccupiedHoursForRange(ctx, db, 2031, 0, 29, 2));
    }
}
