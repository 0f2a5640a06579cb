package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.ApptScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.backup.AppointmentCache;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.ServantDao;

/** The appointment editor started the way the main screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class AddAppointmentActivityTest {
    Context ctx;
    DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = freshDatabase();
    }

    String col(int res) { return ctx.getString(res); }

    @Test
    public void booksCustomerTwoServicesTimeNoteAndReminder() {
        AddAppointmentActivity editor = newEditor(2031, 2, 12, 10, 0);

        click(editor, R.id.add_cu_iv);
        CustomersActivity customers = follow(editor, CustomersActivity.class);
        assertTrue(customers.getIntent().getBooleanExtra("ppm", false));
        ContentValues c1 = CustomerDb.loadCustomerValues(1, ctx, db);
        ((android.view.View) findText(customers.getWindow().getDecorView(),
                c1.getAsString(col(R.string.tc_user_surname)) + " " + c1.getAsString(col(R.string.tc_user_name))).getParent()).performClick();
        answer(editor, customers);

        click(editor, R.id.add_srvc_iv);
        ServiceSelectAct services = follow(editor, ServiceSelectAct.class);
        LinearLayout rows = services.findViewById(R.id.text_rows_ll);
        ((LinearLayout) rows.getChildAt(1)).getChildAt(0).performClick(); // Haircut, 30 min, 25
        ((LinearLayout) rows.getChildAt(2)).getChildAt(0).performClick(); // Manicure, 45 min, 30
        click(services, R.id.ok_btn);
        answer(editor, services);

        click(editor, R.id.begin_time_btn_rl);
        TimePickerDlgAct picker = follow(editor, TimePickerDlgAct.class);
        assertEquals(10, picker.getIntent().getIntExtra("h", -1));
        findText(picker.findViewById(R.id.hr_ll), "14").performClick();
        findText(picker.findViewById(R.id.mins_ll), "30").performClick();
        click(picker, R.id.dlg_ok_btn);
        answer(editor, picker);

        click(editor, R.id.rsv_rmdmins_btn_ll);
        popup().findViewById(R.id.rmd_1h).performClick();
        idle();
        ((EditText) editor.findViewById(R.id.appt_note)).setText("winter tyres");
        save(editor);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(12, shadowOf(editor).getResultIntent().getIntExtra("d", -1));
        long id = AppointmentDb.getAppointmentsForDay(2031, 2, 12, ctx, db).get(0).getPersonId();
        ContentValues row = AppointmentDb.getAppointmentValues(id, ctx, db);
        assertEquals("14:30-14:45", row.get(col(R.string.tc_rsv_hour)) + ":" + row.get(col(R.string.tc_rsv_minute))
                + "-" + row.get(col(R.string.tc_rsv_end_hour)) + ":" + row.get(col(R.string.tc_rsv_end_minute)));
        assertEquals(Arrays.asList(1L), AppointmentDb.parsePersonIds(row.getAsString(col(R.string.tc_rsv_persons_list))));
        assertEquals("winter tyres", row.getAsString(col(R.string.tc_rsv_note)));
        assertEquals(4, (int) row.getAsInteger(col(R.string.tc_reminder_mode)));
        ContentValues summary = AppointmentDb.buildServicesSummary(row.getAsString(col(R.string.tc_rsv_srvcs)), ctx, db);
        assertEquals(55.0, summary.getAsDouble("tot"), 0.001);
        assertTrue(summary.getAsString("txt").contains(DateTimeFormats.formatDuration(ctx, 75)));
        Calendar at = Calendar.getInstance();
        at.set(2031, 2, 12, 13, 30, 0);
        at.set(Calendar.MILLISECOND, 0);
        ArrayList<ContentValues> reminders = AppointmentDb.buildReminderValues(ctx, db);
        boolean found = false;
        for (ContentValues r : reminders)
            found |= r.getAsLong(col(R.string.tc_rmd_parent_id)) == id && r.getAsLong(col(R.string.tc_rmd_ts)) == at.getTimeInMillis();
        assertTrue(found);
    }

    @Test
    public void editsTimeAndEmployee() {
        long id = book(2031, 2, 12, 10, 0, 1);
        AddAppointmentActivity editor = openEditor(id);

        click(editor, R.id.begin_time_btn_rl);
        TimePickerDlgAct picker = follow(editor, TimePickerDlgAct.class);
        findText(picker.findViewById(R.id.hr_ll), "16").performClick();
        findText(picker.findViewById(R.id.mins_ll), "45").performClick();
        click(picker, R.id.dlg_ok_btn);
        answer(editor, picker);
        click(editor, R.id.customer_group_sel_btn);
        TextView employee = (TextView) ((LinearLayout) popup().findViewById(R.id.items_list_ll)).getChildAt(3);
        employee.performClick();
        idle();
        save(editor);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        ContentValues row = AppointmentDb.getAppointmentValues(id, ctx, db);
        // the end moves with the start, keeping the 15 minutes
        assertEquals("16:45-17:0", row.get(col(R.string.tc_rsv_hour)) + ":" + row.get(col(R.string.tc_rsv_minute))
                + "-" + row.get(col(R.string.tc_rsv_end_hour)) + ":" + row.get(col(R.string.tc_rsv_end_minute)));
        ContentValues group = ServantDao.getServantValues(row.getAsLong(col(R.string.tc_rsv_grp_id)), ctx, db);
        assertEquals(employee.getText().toString(), group.getAsString(col(R.string.tc_servant_surname))
                + group.getAsString(col(R.string.tc_servant_name)));
    }

    @Test
    public void cancelKeepsTheStoredAppointment() {
        long id = book(2031, 2, 12, 10, 0, 1);
        AddAppointmentActivity editor = openEditor(id);
        ((EditText) editor.findViewById(R.id.appt_note)).setText("changed");
        click(editor, R.id.cancel_btn);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(-1L, shadowOf(editor).getResultIntent().getLongExtra("appointment_db_id", 0));
        assertEquals("", AppointmentDb.getAppointmentValues(id, ctx, db).getAsString(col(R.string.tc_rsv_note)));
    }

    @Test
    public void deletesOnlyAfterConfirmation() {
        long id = book(2031, 2, 12, 10, 0, 1);
        AddAppointmentActivity editor = openEditor(id);
        click(editor, R.id.delete_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        idle();
        assertFalse(editor.isFinishing());

        click(editor, R.id.delete_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertNull(AppointmentDb.getAppointmentValues(id, ctx, db));
    }

    @Test
    public void savesWithoutCustomerAndOverAnotherAppointment() {
        long alone = book(2031, 2, 13, 10, 0, -1);
        assertTrue(AppointmentDb.parsePersonIds(
                AppointmentDb.getAppointmentValues(alone, ctx, db).getAsString(col(R.string.tc_rsv_persons_list))).isEmpty());

        // the same employee and hour again: AppointmentCache.insertAppointment reports no clash,
        // so a duration pick leaves OK enabled and the second booking is stored beside the first
        AddAppointmentActivity editor = newEditor(2031, 2, 13, 10, 0);
        pickCustomer(editor, 2);
        click(editor, R.id.rsv_duration_btn_ll);
        popup().findViewById(R.id.btn_rsvDur_1h).performClick();
        idle();
        assertTrue(editor.findViewById(R.id.ok_btn).isClickable());
        save(editor);
        assertEquals(2, AppointmentDb.getOkAppointmentsForDay(ctx, db, 2031, 2, 13).size());
    }

    @Test
    public void newAppointmentStartsOnTheSlotAndLastsOneSlot() {
        // no date/time extras (the round add button); the default duration 0 means one slot
        DatabaseInitializer.updateConfigValue(ctx, col(R.string.app_cfg_param_time_slot_size), "20");
        AddAppointmentActivity editor = start(AddAppointmentActivity.class, new Intent(ctx, AddAppointmentActivity.class));
        String begin = ((TextView) editor.findViewById(R.id.begin_time_btn)).getText().toString();
        assertEquals(0, Integer.parseInt(begin.substring(begin.indexOf(':') + 1)) % 20);
        assertEquals(DateTimeFormats.formatDuration(ctx, 20), ((TextView) editor.findViewById(R.id.rsv_duration_btn)).getText());
    }

    @Test
    public void durationListEndsTheDayAtMidnight() {
        AddAppointmentActivity editor = newEditor(2031, 2, 12, 23, 30);
        click(editor, R.id.rsv_duration_btn_ll);
        popup().findViewById(R.id.btn_rsvDur_1h5).performClick();
        idle();
        save(editor);
        ContentValues row = AppointmentDb.getOkAppointmentsForDay(ctx, db, 2031, 2, 12).get(0).getValues();
        assertEquals(24, (int) row.getAsInteger(col(R.string.tc_rsv_end_hour)));
        assertEquals(0, (int) row.getAsInteger(col(R.string.tc_rsv_end_minute)));
    }

    @Test
    public void cachedAppointmentIsKeptUntilDatedAgain() {
        long id = book(2031, 2, 12, 10, 0, 1);
        AppointmentCache.updateAppointmentState(ctx, db, id,
                ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), -1, -1, -1, -1, -1);
        AddAppointmentActivity editor = openEditor(id);
        assertTrue(((TextView) editor.findViewById(R.id.hdr_label)).getText().toString().startsWith("** "));

        // a cached appointment is not deleted from the editor
        click(editor, R.id.delete_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNotNull(AppointmentDb.getAppointmentValues(id, ctx, db));

        click(editor, R.id.date_btn);
        DatePickerAct dates = follow(editor, DatePickerAct.class);
        findText(dates.findViewById(R.id.month_days_table), "20").performClick();
        answer(editor, dates);
        save(editor);
        ContentValues row = AppointmentDb.getAppointmentValues(id, ctx, db);
        assertEquals(ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), (int) row.getAsInteger(col(R.string.tc_rsv_state)));
        assertEquals(20, (int) row.getAsInteger(col(R.string.tc_rsv_day)));
    }

    /** The user opens an appointment that was deleted meanwhile: the editor opens without crashing. */
    @Test
    public void opensEditorForDeletedAppointment() {
        long id = book(2031, 2, 12, 10, 0, 1);
        AddAppointmentActivity first = openEditor(id);
        click(first, R.id.delete_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(AppointmentDb.getAppointmentValues(id, ctx, db));

        AddAppointmentActivity editor = openEditor(id);
        assertFalse(editor.isFinishing());
        assertNotNull(editor.findViewById(R.id.ok_btn));
    }
}
