package gmin.app.reservations.hr2g.free.timeline_rsv;

import static gmin.app.reservations.hr2g.free.tdl.TaskScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DatabaseHelper;
import app.backup.HistoryTable;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;

/** The appointment timeline: which closed items it shows for "md" and for its date range. */
@RunWith(RobolectricTestRunner.class)
public class ActTimeLineRsvTest {

    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = freshDatabase();
    }

    private long daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTimeInMillis();
    }

    private void closed(String title, int column, long ts) {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_hist_title), title);
        v.put(ctx.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        v.put(ctx.getString(column), ts);
        HistoryTable.insertEntry(v, ctx, db);
    }

    private int rowsFor(int md) {
        return list(start(ActTimeLineRsv.class, new Intent().putExtra("md", md))).getAdapter().getItemCount();
    }

    @Test
    public void showsClosedItemsOfItsKindAndPeriod() {
        closed("haircut", R.string.tc_hist_rsv_from_ts, daysAgo(2));
        closed("order dye", R.string.tc_hist_td_due_ts, daysAgo(1));
        closed("old visit", R.string.tc_hist_rsv_from_ts, daysAgo(40));

        assertEquals(1, rowsFor(1));
        assertEquals(1, rowsFor(2));
        assertEquals(2, rowsFor(3));

        // a task row shows its title, newest first
        ActTimeLineRsv timeline = start(ActTimeLineRsv.class, new Intent().putExtra("md", 3));
        RecyclerView rows = list(timeline);
        assertEquals("order dye", ((TextView) row(rows, 0).findViewById(R.id.row_title_tv)).getText().toString());
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.row_title_tv).getVisibility());

        // moving the start date back 60 days brings the old visit in
        click(timeline, R.id.hdr_from_date_btn);
        Intent pick = started(timeline, DatePickerAct.class);
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(daysAgo(60));
        shadowOf(timeline).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.hdr_from_date_btn)
                .putExtra("y", from.get(Calendar.YEAR)).putExtra("m", from.get(Calendar.MONTH)).putExtra("d", from.get(Calendar.DAY_OF_MONTH)));
        assertEquals(3, list(timeline).getAdapter().getItemCount());
    }
}
