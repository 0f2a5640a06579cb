package gmin.app.reservations.hr2g.free.timeline_rsv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.HistoryTable;
import app.backup.ThemeUtils;
import app.timeline.HistoryItem;
import app.timeline.TimelineAdapter;

/**
 * Timeline of closed appointments and tasks (the history table) between two dates. The "md" extra
 * picks what is shown: 1 appointments only, 2 tasks only, 3 both. Rows open and edit through
 * app.timeline.TimelineAdapter.
 */
public class ActTimeLineRsv extends Activity {
    private final int requestCode = 9302;
    private Activity activity = this;

    private ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
    private TimelineAdapter adapter;
    private RecyclerView recyclerView;
    private DatabaseHelper dbHelper;

    private Calendar fromDate;
    private Calendar toDate;
    private int showWhat = 3;

    /**
     * Reads the entries of the date range again and keeps those of the kinds "md" asks for.
     */
    private void reloadItems() {
        items.clear();
        for (HistoryItem item : HistoryTable.getItemsBetween(activity, dbHelper,
                fromDate.getTimeInMillis(), toDate.getTimeInMillis())) {
            if (showWhat == 1 && !item.reservation) continue;
            if (showWhat == 2 && item.reservation) continue;
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void updateDateButtons() {
        ((TextView) findViewById(R.id.hdr_from_date_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, fromDate));
        ((TextView) findViewById(R.id.hdr_to_date_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, toDate));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;

        // A date from the picker moves the bound named by "svi"; an edited entry (9301) only
        // reloads. The map (9084) needs nothing.
        if (requestCode == this.requestCode && data != null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
            Calendar cal = (data.getIntExtra("svi", -1) == R.id.hdr_from_date_btn) ? fromDate : toDate;
            cal.set(Calendar.YEAR, data.getIntExtra("y", cal.get(Calendar.YEAR)));
            cal.set(Calendar.MONTH, data.getIntExtra("m", cal.get(Calendar.MONTH)));
            cal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", cal.get(Calendar.DAY_OF_MONTH)));
            updateDateButtons();
        } else if (requestCode != 9301) {
            return;
        }
        reloadItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timeline_rsv_act);

        if (getIntent() != null)
            showWhat = getIntent().getIntExtra("md", 3);

        dbHelper = new DatabaseHelper(getApplicationContext());

        // From midnight 31 days back to the end of today.
        fromDate = Calendar.getInstance();
        fromDate.set(Calendar.MILLISECOND, 0);
        fromDate.set(Calendar.SECOND, 0);
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.add(Calendar.DAY_OF_MONTH, -31);

        toDate = Calendar.getInstance();
        toDate.set(Calendar.MILLISECOND, 999);
        toDate.set(Calendar.SECOND, 59);
        toDate.set(Calendar.MINUTE, 59);
        toDate.set(Calendar.HOUR_OF_DAY, 23);

        updateDateButtons();
        View.OnClickListener dateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = (v.getId() == R.id.hdr_from_date_btn) ? fromDate : toDate;
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", v.getId());
                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, requestCode);
            }
        };
        findViewById(R.id.hdr_from_date_btn).setOnClickListener(dateClick);
        findViewById(R.id.hdr_to_date_btn).setOnClickListener(dateClick);

        recyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TimelineAdapter(this, dbHelper, items);
        recyclerView.setAdapter(adapter);

        reloadItems();
    }

    @Override
    public void onBackPressed() {
        // The caller (request 23037) reads no extras; RESULT_OK is all it gets.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}
