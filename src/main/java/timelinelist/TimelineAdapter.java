package timelinelist;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.timeline.ActTimeLineEntryEdit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;

/**
 * Rows of the notes timeline of one parent: time, title and note, with the filter text marked. A
 * tap opens the note in ActTimeLineEntryEdit (request 9301), after which the timeline reloads.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.RowHolder> {

    private Activity activity;
    /**
     * Kept by reference; the activity refills this list and calls notifyDataSetChanged.
     */
    private ArrayList<TimelineRow> rows;
    private long parentId;
    private String filter = "";

    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowView;

        public RowHolder(LinearLayout v) {
            super(v);
            rowView = v;
        }
    }

    public TimelineAdapter(Activity activity, DatabaseHelper dbHelper, ArrayList<TimelineRow> rows, long parentId) {
        this.activity = activity;
        this.rows = rows;
        this.parentId = parentId;
    }

    /**
     * Text to mark in the rows; null or "" marks nothing.
     */
    public void setFilter(String filter) {
        this.filter = (filter == null) ? "" : filter;
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timeline_row, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final TimelineRow row = rows.get(position);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(row.ts);
        ((TextView) holder.rowView.findViewById(R.id.row_date_tv)).setText(DateTimeFormats.formatFullDateTime(activity, cal));

        // Empty texts hide their view, since a recycled row keeps what the last item set.
        bindText((TextView) holder.rowView.findViewById(R.id.row_title_tv), row.title);
        bindText((TextView) holder.rowView.findViewById(R.id.row_note_tv), row.note);

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActTimeLineEntryEdit.class);
                intent.putExtra("pi", parentId);
                intent.putExtra("id", row.id);
                activity.startActivityForResult(intent, 9301);
            }
        });
    }

    private void bindText(TextView tv, String text) {
        if (text == null || text.isEmpty()) {
            tv.setText("");
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setText(markFilter(text));
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Marks every place the filter occurs, ignoring case as the LIKE query does.
     */
    private CharSequence markFilter(String text) {
        if (filter.isEmpty()) {
            return text;
        }
        SpannableString marked = new SpannableString(text);
        String lowText = text.toLowerCase(Locale.getDefault());
        String lowFilter = filter.toLowerCase(Locale.getDefault());
        int start = lowText.indexOf(lowFilter);
        while (start >= 0 && lowFilter.length() > 0) {
            marked.setSpan(new BackgroundColorSpan(0x33BBBBBB), start, start + lowFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowText.indexOf(lowFilter, start + lowFilter.length());
        }
        return marked;
    }
}
