package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CsAppMainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.ServantDao;
import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;
import gmin.app.reservations.hr2g.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;
import gmin.app.reservations.hr2g.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2g.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;
import widget.DayButton;
import widget.HourButton;

/** The main calendar: the week grid and what a user does on it. */
@RunWith(RobolectricTestRunner.class)
public class CsAppMl21ActivityTest {
    Context ctx;
    Calendar today = Calendar.getInstance();

    @Before
    public void database() {
        ctx = defaultDatabase();
    }

    static String dateLabel(Activity a) {
        return ((Button) a.findViewById(R.id.date_buttonH)).getText().toString();
    }

    static String label(Context ctx, Calendar c) {
        return DateTimeFormats.formatWeekday(ctx, c) + " - " + DateTimeFormats.formatDayMonthYear(ctx, c);
    }

    static int rowHeight(Activity a) {
        return a.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
    }

    @Test
    public void weekGridShowsTheSeededAppointmentsByDayAndTimeSlot() {
        CsAppMl21Activity a = start().get();

        ArrayList<DayButton> days = dayButtons(a);
        assertEquals(7, days.size());
        assertEquals(7, dayColumns(a).size());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), days.get(0).column);
        assertEquals(label(ctx, today), dateLabel(a));

        // working hours 10:00 to 19:00 in 15-minute slots
        ArrayList<HourButton> hours = hourButtons(a);
        assertEquals(36, hours.size());
        assertEquals(10, hours.get(0).hour);
        assertEquals(18, hours.get(35).hour);
        assertEquals(45, hours.get(35).minute);

        // 8 appointments on each of the first three days, today's first at 10:15 (row 1)
        assertEquals(24, appointmentButtons(a).size());
        AppointmentButton first = button(a, "Title0");
        assertEquals(dayColumns(a).get(0), columnOf(first));
        assertEquals(dayColumns(a).get(1), columnOf(button(a, "Title8")));
        assertEquals(dayColumns(a).get(2), columnOf(button(a, "Title23")));
        int gap = a.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
        assertEquals(rowHeight(a) + gap, ((RelativeLayout.LayoutParams) first.getLayoutParams()).topMargin);

        // the hour column and the day columns scroll together
        ScrollView daysScroll = (ScrollView) a.findViewById(R.id.days_container).getParent();
        ScrollView hoursScroll = (ScrollView) a.findViewById(R.id.hours).getParent();
        daysScroll.scrollTo(0, 3 * rowHeight(a));
        assertEquals(3 * rowHeight(a), hoursScroll.getScrollY());
    }

    @Test
    public void holdingAnEmptySlotBooksAnAppointmentThereThroughTheEditor() {
        ActivityController<CsAppMl21Activity> c = start();
        CsAppMl21Activity a = c.get();
        DayLinearLayout tomorrow = dayColumns(a).get(1);
        holdSlot(a, tomorrow, 4);
        click(popup().findViewById(R.id.hour_menu_add));

        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(tomorrow.column, edit.getIntExtra("day", -1));
        assertEquals(11, edit.getIntExtra("hour", -1));
        assertEquals(0, edit.getIntExtra("minute", -1));

        AddAppointmentActivity editor = Robolectric.buildActivity(AddAppointmentActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.title_edit)).setText("Booked");
        editor.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        c.pause().resume();
        idle();

        AppointmentButton booked = button(a, "Booked");
        assertNotNull(booked);
        assertEquals(1, dayColumns(a).indexOf(columnOf(booked)));
        assertEquals(4 * rowHeight(a) + a.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom),
                ((RelativeLayout.LayoutParams) booked.getLayoutParams()).topMargin);
    }

    @Test
    public void anAppointmentMovesThroughTheCacheToAnotherDayAndHourAndIsDeleted() {
        CsAppMl21Activity a = start().get();
        AppointmentButton b = button(a, "Title0");
        long id = b.getAppointmentId();

        b.performLongClick();
        idle();
        click(popup().findViewById(R.id.hour_item_menu_move2cache));
        assertNull(button(a, "Title0"));
        assertEquals("Title0", ((Button) cache(a).getChildAt(0)).getText().toString());

        // held on the fourth day at 12:30 (row 10): put here from the cache
        DayLinearLayout target = dayColumns(a).get(3);
        holdSlot(a, target, 10);
        click(popup().findViewById(R.id.hour_menu_put_from_cache));
        assertEquals(0, cache(a).getChildCount());
        ContentValues row = AppointmentDb.getAppointmentValues(id, ctx, new DatabaseHelper(ctx));
        assertEquals(target.column, (int) row.getAsInteger(ctx.getString(R.string.tc_rsv_day)));
        assertEquals(12, (int) row.getAsInteger(ctx.getString(R.string.tc_rsv_hour)));
        assertEquals(30, (int) row.getAsInteger(ctx.getString(R.string.tc_rsv_minute)));
        assertEquals(45, (int) row.getAsInteger(ctx.getString(R.string.tc_rsv_end_minute)));
        b = button(a, "Title0");
        assertEquals(3, dayColumns(a).indexOf(columnOf(b)));

        b.performLongClick();
        idle();
        click(popup().findViewById(R.id.hour_item_menu_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        assertNull(AppointmentDb.getAppointmentValues(id, ctx, new DatabaseHelper(ctx)));
        assertNull(button(a, "Title0"));
    }

    @Test
    public void arrowsMoveByTheShownDaysAndThePickedDateStartsTheWeek() {
        ActivityController<CsAppMl21Activity> c = start();
        CsAppMl21Activity a = c.get();
        Calendar next = (Calendar) today.clone();
        next.add(Calendar.DAY_OF_MONTH, 7);
        click(a.findViewById(R.id.date_arr_right));
        assertEquals(next.get(Calendar.DAY_OF_MONTH), dayButtons(a).get(0).column);
        assertEquals(label(ctx, next), dateLabel(a));
        assertEquals(0, appointmentButtons(a).size());
        click(a.findViewById(R.id.date_arr_left));
        assertEquals(24, appointmentButtons(a).size());

        click(a.findViewById(R.id.date_buttonH));
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), pick.getComponent().getClassName());
        Intent picked = new Intent().putExtra("y", 2027).putExtra("m", 2).putExtra("d", 10);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        c.pause().resume();
        idle();
        DayButton first = dayButtons(a).get(0);
        assertEquals(2027, first.day);
        assertEquals(2, first.week);
        assertEquals(10, first.column);
        Calendar p = Calendar.getInstance();
        p.set(2027, 2, 10);
        assertEquals(label(ctx, p), dateLabel(a));
    }

    @Test
    public void optionsMenuOpensEachScreenAndTheWeekComesBack() {
        ActivityController<CsAppMl21Activity> c = start();
        CsAppMl21Activity a = c.get();
        // menu entry, search kind, search mode passed as "md" (0: none): search by name and by text differ only in it
        int[][] entries = {{R.id.app_opt_mapView, 0, 0}, {R.id.app_opt_search, R.id.searchbyname_btn, 0},
                {R.id.app_opt_search, R.id.searchbytext_btn, SearchReservationActivity.TEXT_SEARCH_MODE},
                {R.id.app_opt_search, R.id.searchbygroup_btn, 0}, {R.id.app_opt_customers, 0, 0},
                {R.id.app_opt_tasks, 0, 0}, {R.id.app_opt_save2file, 0, 0}, {R.id.app_opt_grpmsg, 0, 0},
                {R.id.app_opt_settings, 0, 0}};
        Class<?>[] screens = {MapMainOSMAct.class, SearchRsv_v2.class, SearchRsv_v2.class, SearchResourceRsv_v2.class,
                CustomersActivity.class, ToDoTasksActivity.class, SelRsvItems4rptDlg.class,
                MassMessageActivity2.class, AppConfigActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(a.findViewById(R.id.hour_btns_topSpare));
            click(popup().findViewById(entries[i][0]));
            if (entries[i][1] != 0)
                click(popup().findViewById(entries[i][1]));
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(screens[i].getSimpleName(), entries[i][2], opened.getIntExtra("md", 0));
            shadowOf(a).receiveResult(opened, Activity.RESULT_CANCELED, null);
            c.pause().resume();
            idle();
            assertEquals(View.GONE, a.findViewById(R.id.running_circle_progress_rl).getVisibility());
        }
        assertEquals(24, appointmentButtons(a).size());
    }

    @Test
    public void theDaysSwitchCyclesThrough7_14And31Days() {
        CsAppMl21Activity a = start().get();
        int[] expected = {14, 31, 7};
        for (int days : expected) {
            click(a.findViewById(R.id.hour_btns_topSpare));
            click(popup().findViewById(R.id.app_opt_dayWeekSwitch));
            assertEquals(days, dayButtons(a).size());
            assertEquals(days, dayColumns(a).size());
        }
        assertEquals(1.0f, a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE)
                .getFloat(a.getString(R.string.shPref_scaleDivider), 0f), 0f);
    }

    @Test
    public void appointmentsOutsideTheWorkingHoursWidenTheHourColumn() {
        DatabaseHelper db = new DatabaseHelper(ctx);
        for (int[] t : new int[][]{{7, 30, 8, 0}, {20, 0, 20, 45}}) {
            ContentValues v = new ContentValues();
            v.put(ctx.getString(R.string.tc_rsv_year), today.get(Calendar.YEAR));
            v.put(ctx.getString(R.string.tc_rsv_month), today.get(Calendar.MONTH));
            v.put(ctx.getString(R.string.tc_rsv_day), today.get(Calendar.DAY_OF_MONTH));
            v.put(ctx.getString(R.string.tc_rsv_hour), t[0]);
            v.put(ctx.getString(R.string.tc_rsv_minute), t[1]);
            v.put(ctx.getString(R.string.tc_rsv_end_hour), t[2]);
            v.put(ctx.getString(R.string.tc_rsv_end_minute), t[3]);
            v.put(ctx.getString(R.string.tc_rsv_duration), -1);
            v.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
            v.put(ctx.getString(R.string.tc_rsv_title), "Out" + t[0]);
            v.put(ctx.getString(R.string.tc_rsv_grp_id), ServantDao.loadServantRecords(ctx, db).get(0).getPersonId());
            v.put(ctx.getString(R.string.tc_rsv_persons_list), "");
            v.put(ctx.getString(R.string.tc_rsv_srvcs), "");
            db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_appointment), null, v);
        }
        CsAppMl21Activity a = start().get();

        // 7:00 to 21:00: the late one ends at 20:45, so its rows stay inside the column
        ArrayList<HourButton> hours = hourButtons(a);
        assertEquals(7, hours.get(0).hour);
        assertEquals(20, hours.get(hours.size() - 1).hour);
        assertEquals(45, hours.get(hours.size() - 1).minute);
        int gap = a.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
        assertEquals(2 * rowHeight(a) + gap, ((RelativeLayout.LayoutParams) button(a, "Out7").getLayoutParams()).topMargin);
        assertEquals(52 * rowHeight(a) + gap, ((RelativeLayout.LayoutParams) button(a, "Out20").getLayoutParams()).topMargin);
    }

    @Test
    public void withNoEmployeesAndNoAppointmentsTheWeekIsEmpty() {
        DatabaseHelper db = new DatabaseHelper(ctx);
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_appointment), null, null);
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_servant), null, null);
        CsAppMl21Activity a = start().get();

        assertEquals(7, dayColumns(a).size());
        assertEquals(36, hourButtons(a).size());
        assertEquals(0, appointmentButtons(a).size());
        assertEquals(0, cache(a).getChildCount());
    }
}
