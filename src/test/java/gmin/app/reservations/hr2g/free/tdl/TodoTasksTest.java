package gmin.app.reservations.hr2g.free.tdl;

import static gmin.app.reservations.hr2g.free.tdl.TaskScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DatabaseHelper;
import app.backup.HistoryTable;
import app.backup.PersonRecord;
import app.backup.ReminderDao;
import app.backup.TodoTaskStore;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TimePickerDlgAct;
import gmin.app.reservations.hr2g.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.hr2g.free.rmd.RmdTestData;

/** The to-do list as a user works it: add, reminder, done/undone, edit, delete, filters. */
@RunWith(RobolectricTestRunner.class)
public class TodoTasksTest {

    private Context ctx;
    private DatabaseHelper db;
    private ToDoTasksActivity list;
    private long started;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = freshDatabase();
        started = System.currentTimeMillis();
        list = start(ToDoTasksActivity.class, new Intent());
    }

    /** Adds a task through the list's add button; returns the form after OK was pressed. */
    private CreateTaskActivity addTask(String title) {
        click(list, R.id.create_btn);
        CreateTaskActivity form = follow(list, CreateTaskActivity.class);
        ((EditText) form.findViewById(R.id.title_et)).setText(title);
        click(form, R.id.ok_btn);
        return form;
    }

    /** Plain tasks (no appointment) added here, as the store lists them; the sample database has its own. */
    private ArrayList<PersonRecord> tasks() {
        ArrayList<PersonRecord> tasks = new ArrayList<>();
        for (PersonRecord r : TodoTaskStore.loadAllTodoTasks(list, db))
            if (r.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)) == -1L
                    && r.getValues().getAsLong(ctx.getString(R.string.tc_create_ts)) >= started) tasks.add(r);
        return tasks;
    }

    private String value(PersonRecord r, int column) {
        return r.getValues().getAsString(ctx.getString(column));
    }

    /** The list's row showing this title, or null. */
    private View rowOf(String title) {
        RecyclerView rv = list(list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            if (title.equals(((TextView) row.findViewById(R.id.title_tv)).getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void addsTwoTasksOneWithDueTimeAndReminder() {
        answer(list, addTask("Buy paint"));

        // the second gets a date two days ahead, 14:30 and a reminder 15 minutes before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        click(list, R.id.create_btn);
        CreateTaskActivity form = follow(list, CreateTaskActivity.class);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 2);
        click(form, R.id.date_btn);
        Intent pick = started(form, DatePickerAct.class);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.date_btn)
                .putExtra("y", due.get(Calendar.YEAR)).putExtra("m", due.get(Calendar.MONTH)).putExtra("d", due.get(Calendar.DAY_OF_MONTH)));
        click(form, R.id.time_btn);
        pick = started(form, TimePickerDlgAct.class);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.time_btn).putExtra("h", 14).putExtra("m", 30));
        click(form, R.id.rsv_rmdmins_btn_ll);
        clickPopup(R.id.rmd_15m);
        ((EditText) form.findViewById(R.id.title_et)).setText("Deliver order");
        ((EditText) form.findViewById(R.id.desc_text)).setText("two boxes");
        click(form, R.id.ok_btn);
        answer(list, form);

        ArrayList<PersonRecord> tasks = tasks();
        assertEquals(2, tasks.size());
        PersonRecord timed = tasks.get(1);   // ordered by due time: the other is due in minutes
        assertEquals("Deliver order", value(timed, R.string.tc_todotask_title));
        assertEquals("two boxes", value(timed, R.string.tc_todotask_desc));
        assertEquals("2", value(timed, R.string.tc_todotask_reminder_mode));
        due.set(Calendar.HOUR_OF_DAY, 14);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(timed.getValues().getAsLong(ctx.getString(R.string.tc_todotask_due_ts)));
        assertEquals(due.getTimeInMillis() / 60000, stored.getTimeInMillis() / 60000);

        // the reminder is stored for 14:15 and an alarm goes off then (the seeded appointments have their own)
        PersonRecord reminder = null;
        for (PersonRecord r : ReminderDao.getDueReminders(ctx, db, 2))
            if (r.getValues().getAsInteger(ctx.getString(R.string.tc_rmd_type)) == 3) reminder = r;
        assertEquals((long) timed.getPersonId(), (long) reminder.getValues().getAsLong(ctx.getString(R.string.tc_rmd_parent_id)));
        long remindAt = reminder.getValues().getAsLong(ctx.getString(R.string.tc_rmd_ts));
        assertEquals(due.getTimeInMillis() / 60000 - 15, remindAt / 60000);
        assertTrue("no alarm at the reminder time", RmdTestData.alarms(ctx, "AT").stream().anyMatch(a -> a.getTriggerAtMs() == remindAt));

        // both show in the list, the timed one with its bell and "+2" days
        click(list, R.id.refresh_btn);
        assertNotNull(rowOf("Buy paint"));
        View row = rowOf("Deliver order");
        assertEquals("+2", ((TextView) row.findViewById(R.id.dys_tv)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.bell_ico_iv).getVisibility());
        assertEquals(View.GONE, rowOf("Buy paint").findViewById(R.id.bell_ico_iv).getVisibility());
    }

    @Test
    public void emptyTitleIsRefusedAndEmptyTextsAreKeptEmpty() {
        CreateTaskActivity form = addTask("");
        assertFalse(form.isFinishing());
        assertEquals(0, tasks().size());

        // a title alone is enough; the empty description and progress are stored as ""
        ((EditText) form.findViewById(R.id.title_et)).setText("Only a title");
        click(form, R.id.ok_btn);
        assertTrue(form.isFinishing());
        PersonRecord task = tasks().get(0);
        assertEquals("", value(task, R.string.tc_todotask_desc));
        assertEquals("", value(task, R.string.tc_todotask_progress));
        assertEquals("-1", value(task, R.string.tc_todotask_reminder_mode));
    }

    @Test
    public void doneLogsHistoryAndAsksForAClosingCommentUndoneReopens() {
        answer(list, addTask("Paint the door"));
        click(list, R.id.refresh_btn);
        CheckBox done = (CheckBox) rowOf("Paint the door").findViewById(R.id.row_cb);

        done.performClick();
        idle();
        PersonRecord task = tasks().get(0);
        assertEquals("1", value(task, R.string.tc_todotask_done));
        Intent comment = started(list, DlgAddHistClosingComment.class);
        ContentValues entry = HistoryTable.getValuesById(comment.getLongExtra("id", -1), ctx, db);
        assertEquals("Paint the door", entry.getAsString(ctx.getString(R.string.tc_hist_title)));
        assertEquals(-1L, (long) entry.getAsLong(ctx.getString(R.string.tc_hist_rsv_from_ts)));
        answerDelete(false);   // keep the task

        done.performClick();
        idle();
        task = tasks().get(0);
        assertEquals("0", value(task, R.string.tc_todotask_done));
        assertEquals("-1", value(task, R.string.tc_todotask_done_ts));
        assertNull(shadowOf(list).getNextStartedActivity());   // no second history entry
    }

    @Test
    public void editsATaskFromItsExpandedRow() {
        answer(list, addTask("Order tiles"));
        click(list, R.id.refresh_btn);
        rowOf("Order tiles").findViewById(R.id.row_hdr_ll).performClick();
        rowOf("Order tiles").findViewById(R.id.row_edit_ico).performClick();
        CreateTaskActivity form = follow(list, CreateTaskActivity.class);
        assertEquals("Order tiles", ((EditText) form.findViewById(R.id.title_et)).getText().toString());
        ((EditText) form.findViewById(R.id.title_et)).setText("Order blue tiles");
        ((EditText) form.findViewById(R.id.progress_note)).setText("asked for prices");
        click(form, R.id.ok_btn);
        answer(list, form);

        assertEquals(1, tasks().size());
        assertEquals("Order blue tiles", value(tasks().get(0), R.string.tc_todotask_title));
        assertEquals("asked for prices", value(tasks().get(0), R.string.tc_todotask_progress));
        click(list, R.id.refresh_btn);
        assertNotNull(rowOf("Order blue tiles"));
    }

    @Test
    public void deletesATaskAfterConfirmation() {
        answer(list, addTask("Old task"));
        answer(list, addTask("Kept task"));
        click(list, R.id.refresh_btn);
        rowOf("Old task").findViewById(R.id.row_hdr_ll).performClick();
        rowOf("Old task").findViewById(R.id.row_edit_ico).performClick();
        CreateTaskActivity form = follow(list, CreateTaskActivity.class);

        click(form, R.id.delete_btn);
        answerDelete(false);
        assertEquals(2, tasks().size());
        click(form, R.id.delete_btn);
        answerDelete(true);
        assertTrue(form.isFinishing());
        answer(list, form);

        assertEquals(1, tasks().size());
        assertEquals("Kept task", value(tasks().get(0), R.string.tc_todotask_title));
        click(list, R.id.refresh_btn);
        assertNull(rowOf("Old task"));

        // marking a task done offers to delete it as well
        ((CheckBox) rowOf("Kept task").findViewById(R.id.row_cb)).performClick();
        idle();
        answerDelete(true);
        assertEquals(0, tasks().size());
        assertNull(rowOf("Kept task"));
    }

    /** Stores a task due this many days from now, at noon, as the form would. */
    private void taskDueIn(String title, int days, int done) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, days);
        due.set(Calendar.HOUR_OF_DAY, 12);
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_todotask_title), title);
        v.put(ctx.getString(R.string.tc_todotask_due_ts), due.getTimeInMillis());
        v.put(ctx.getString(R.string.tc_todotask_done), done);
        v.put(ctx.getString(R.string.tc_todotask_done_ts), done == 1 ? System.currentTimeMillis() : -1);
        v.put(ctx.getString(R.string.tc_create_ts), System.currentTimeMillis());
        TodoTaskStore.insertTodoTask(v, list, db);
    }

    @Test
    public void dueDatesKindAndDoneFiltersChooseTheRows() {
        taskDueIn("today", 0, 0);
        taskDueIn("in three days", 3, 0);
        taskDueIn("last week", -6, 0);
        taskDueIn("done today", 0, 1);

        // period: today
        click(list, R.id.menu_btn);
        clickPopup(R.id.act_opt_listLength);
        clickPopup(R.id.limit_today);
        assertEquals("0", ((TextView) rowOf("today").findViewById(R.id.dys_tv)).getText().toString());
        assertNull(rowOf("in three days"));
        assertNull(rowOf("last week"));
        assertNotNull(rowOf("done today"));

        // period: 7 days, open tasks only
        click(list, R.id.menu_btn);
        clickPopup(R.id.act_opt_listLength);
        clickPopup(R.id.limit_in7days);
        click(list, R.id.menu_btn);
        clickPopup(R.id.act_opt_showDone);
        clickPopup(R.id.what_open_only);
        assertEquals("+3", ((TextView) rowOf("in three days").findViewById(R.id.dys_tv)).getText().toString());
        assertEquals("-6", ((TextView) rowOf("last week").findViewById(R.id.dys_tv)).getText().toString());
        assertNull(rowOf("done today"));

        // calendar items only: the tasks go, the seeded appointments stay; the choice is kept
        click(list, R.id.menu_btn);
        clickPopup(R.id.act_opt_what2show);
        clickPopup(R.id.what_cal_only);
        assertNull(rowOf("today"));
        assertTrue(list(list).getAdapter().getItemCount() > 0);
        assertEquals(1, ctx.getSharedPreferences("tdp", 0).getInt("vm", 0));
        assertEquals(3, ctx.getSharedPreferences("tdp", 0).getInt("lm", 0));
        assertEquals(0, ctx.getSharedPreferences("tdp", 0).getInt("vc", 1));
    }

    /** An appointment's employee is gone: the user refreshes the list and still sees the appointment's row. */
    @Test
    public void appointmentOfAMissingEmployeeStillShows() {
        PersonRecord linked = null;
        for (PersonRecord r : TodoTaskStore.loadAllTodoTasks(list, db))
            if (r.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)) != -1L) linked = r;
        long rsvId = linked.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id));
        String title = AppointmentDb.getAppointmentValues(rsvId, ctx, db).getAsString(ctx.getString(R.string.tc_rsv_title));
        ContentValues noEmployee = new ContentValues();
        noEmployee.put(ctx.getString(R.string.tc_rsv_grp_id), 987654L);
        AppointmentDb.updateAppointment(rsvId, noEmployee, ctx, db);

        click(list, R.id.refresh_btn);
        View row = rowOf(title);
        assertNotNull("no row for " + title, row);
        assertEquals(View.VISIBLE, row.getVisibility());
    }
}
