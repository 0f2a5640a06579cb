package gmin.app.reservations.hr2g.free.timeline;

import static gmin.app.reservations.hr2g.free.tdl.TaskScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DatabaseHelper;
import app.backup.TimelineDao;
import gmin.app.reservations.hr2g.free.R;

/** A customer's notes timeline, started as the customer list starts it ("pi" = customer id). */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    private Context ctx;
    private DatabaseHelper db;
    private ActTimeLine timeline;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = freshDatabase();
        timeline = start(ActTimeLine.class, new Intent().putExtra("pi", Long.valueOf(1)));
    }

    private ActTimeLineEntryEdit addNote(String title, String note) {
        click(timeline, R.id.add_new_btn);
        ActTimeLineEntryEdit edit = follow(timeline, ActTimeLineEntryEdit.class);
        ((EditText) edit.findViewById(R.id.title_et)).setText(title);
        ((EditText) edit.findViewById(R.id.note_et)).setText(note);
        click(edit, R.id.ok_btn);
        return edit;
    }

    private String rowText(RecyclerView rows, int position, int id) {
        return ((TextView) row(rows, position).findViewById(id)).getText().toString();
    }

    /** Position of the row with this title, -1 when none shows it. */
    private int rowOf(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
            if (rowText(rows, i, R.id.row_title_tv).equals(title)) return i;
        return -1;
    }

    /** The customer's notes (the sample database brings some). */
    private int notes() {
        return TimelineDao.query2(timeline, db, 1, 0, 0, "").size();
    }

    @Test
    public void twoNotesForACustomerOneEdited() {
        int before = notes();
        answer(timeline, addNote("First visit", "wants a quote"));
        answer(timeline, addNote("Quote sent", ""));
        assertEquals(before + 2, notes());
        RecyclerView rows = list(timeline);
        assertTrue(rowOf(rows, "Quote sent") >= 0);

        // edit the first note from its row
        int first = rowOf(rows, "First visit");
        row(rows, first).performClick();
        ActTimeLineEntryEdit edit = follow(timeline, ActTimeLineEntryEdit.class);
        assertEquals("wants a quote", ((EditText) edit.findViewById(R.id.note_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.note_et)).setText("wants a quote for two rooms");
        click(edit, R.id.ok_btn);
        answer(timeline, edit);

        rows = list(timeline);
        assertEquals("wants a quote for two rooms", rowText(rows, rowOf(rows, "First visit"), R.id.row_note_tv));
        assertEquals(before + 2, notes());
    }

    @Test
    public void emptyNoteIsRefusedAndTheFilterNarrowsTheRows() {
        int before = notes();
        ActTimeLineEntryEdit edit = addNote("", "");
        assertFalse(edit.isFinishing());
        assertEquals(before, notes());
        ((EditText) edit.findViewById(R.id.note_et)).setText("a note without title");
        click(edit, R.id.ok_btn);
        assertTrue(edit.isFinishing());
        answer(timeline, edit);
        answer(timeline, addNote("100% paid", "by card"));

        ((EditText) timeline.findViewById(R.id.filter_input)).setText("100%");
        RecyclerView rows = list(timeline);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("100% paid", rowText(rows, 0, R.id.row_title_tv));
        ((EditText) timeline.findViewById(R.id.filter_input)).setText("without");
        assertEquals(1, list(timeline).getAdapter().getItemCount());
    }

    /** The user opens a new note from the timeline, types a title and taps cancel: the editor closes and nothing is stored. */
    @Test
    public void cancelClosesTheEditorWithoutSaving() {
        int before = notes();
        click(timeline, R.id.add_new_btn);
        ActTimeLineEntryEdit edit = follow(timeline, ActTimeLineEntryEdit.class);
        ((EditText) edit.findViewById(R.id.title_et)).setText("Not wanted");
        click(edit, R.id.cancel_btn);
        assertTrue("the editor stays open after cancel", edit.isFinishing());
        answer(timeline, edit);
        assertEquals(before, notes());
        assertEquals(-1, rowOf(list(timeline), "Not wanted"));
    }
}
