package gmin.app.reservations.hr2g.free.history;

import static gmin.app.reservations.hr2g.free.tdl.TaskScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DatabaseHelper;
import app.backup.HistoryTable;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr2g.free.timeline_rsv.ActTimeLineRsv;

/** Closing an appointment with a comment, then finding, editing and deleting its history entry. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = freshDatabase();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(ActHistoryLog log, int id) {
        return ((TextView) log.findViewById(id)).getText().toString();
    }

    /** Closes today's first appointment from the task list with this comment; returns its entry id. */
    private long closeTodaysFirstAppointment(ToDoTasksActivity list, String comment) {
        click(list, R.id.menu_btn);
        clickPopup(R.id.act_opt_what2show);
        clickPopup(R.id.what_cal_only);
        click(list, R.id.menu_btn);
        clickPopup(R.id.act_opt_listLength);
        clickPopup(R.id.limit_today);
        ((CheckBox) row(list(list), 0).findViewById(R.id.row_cb)).performClick();
        idle();
        answerDelete(false);   // keep the appointment in the calendar
        DlgAddHistClosingComment dlg = follow(list, DlgAddHistClosingComment.class);
        ((EditText) dlg.findViewById(R.id.comment_et)).setText(comment);
        click(dlg, R.id.ok_btn);
        assertTrue(dlg.isFinishing());
        return dlg.getIntent().getLongExtra("id", -1);
    }

    @Test
    public void closedAppointmentIsFoundAndEditedInTheHistory() {
        ToDoTasksActivity list = start(ToDoTasksActivity.class, new Intent());
        long id = closeTodaysFirstAppointment(list, "paid in cash");
        ContentValues entry = HistoryTable.getValuesById(id, ctx, db);
        assertEquals("paid in cash", entry.getAsString(ctx.getString(R.string.tc_hist_closing_comment)));
        assertTrue(entry.getAsLong(ctx.getString(R.string.tc_hist_rsv_from_ts)) > 0);

        // the task list's history menu opens the appointment timeline, calendar items only
        click(list, R.id.menu_btn);
        clickPopup(R.id.act_opt_history);
        Intent history = started(list, ActTimeLineRsv.class);
        assertEquals(1, history.getIntExtra("md", 0));
        ActTimeLineRsv timeline = start(ActTimeLineRsv.class, history);
        RecyclerView rows = list(timeline);
        assertEquals(1, rows.getAdapter().getItemCount());
        row(rows, 0).findViewById(R.id.row_hdr_ll).performClick();
        rows = list(timeline);
        assertEquals("paid in cash", text(row(rows, 0), R.id.row2_closing_comment_tv));

        // edit the comment
        row(rows, 0).findViewById(R.id.row_edit_ico).performClick();
        ActEditHistoryEntry edit = follow(timeline, ActEditHistoryEntry.class);
        assertEquals("paid in cash", ((EditText) edit.findViewById(R.id.comment_et)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.fotter_rsv_info_ll).getVisibility());
        ((EditText) edit.findViewById(R.id.comment_et)).setText("paid by card");
        click(edit, R.id.ok_btn);
        answer(timeline, edit);
        row(list(timeline), 0).findViewById(R.id.row_hdr_ll).performClick();   // the reload shows it closed
        rows = list(timeline);
        assertEquals("paid by card", text(row(rows, 0), R.id.row2_closing_comment_tv));
    }

    @Test
    public void historyLogListsSearchesShowsAndDeletesEntries() {
        ToDoTasksActivity list = start(ToDoTasksActivity.class, new Intent());
        long id = closeTodaysFirstAppointment(list, "customer was late");

        ActHistoryLog log = start(ActHistoryLog.class, new Intent().putExtra("md", 1));
        RecyclerView rows = list(log);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("customer was late", text(row(rows, 0), R.id.row_comment_tv));

        // a row tap shows the entry in the footer, with the appointment's details
        row(rows, 0).performClick();
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_infobar).getVisibility());
        assertEquals("customer was late", text(log, R.id.fotter_closing_comment_tv));
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_rsv_info_ll).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.fotter_td_info_ll).getVisibility());

        // search: one letter keeps all, a missing word none, a word of the comment the entry
        ((EditText) log.findViewById(R.id.search_etv)).setText("x");
        assertEquals(1, list(log).getAdapter().getItemCount());
        ((EditText) log.findViewById(R.id.search_etv)).setText("nowhere");
        assertEquals(0, list(log).getAdapter().getItemCount());
        ((EditText) log.findViewById(R.id.search_etv)).setText("late");
        assertEquals(1, list(log).getAdapter().getItemCount());
        row(list(log), 0).performClick();

        // tasks only ("md" 2) leaves the appointment out
        assertEquals(0, list(start(ActHistoryLog.class, new Intent().putExtra("md", 2))).getAdapter().getItemCount());

        // the footer's edit button opens the entry, whose deletion empties the log
        click(log, R.id.fotter_edit_btn);
        ActEditHistoryEntry edit = follow(log, ActEditHistoryEntry.class);
        click(edit, R.id.top_right_btn);
        answerDelete(true);
        answer(log, edit);
        assertNull(HistoryTable.getValuesById(id, ctx, db));
        assertEquals(0, list(log).getAdapter().getItemCount());
    }
}
