package histlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;

/**
 * Rows of the history log: date, title and closing comment, each with a check box that selects
 * the entry for deletion. A tap on the row shows the entry in the activity's footer.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder> {

    private ActHistoryLog activity;
    private ArrayList<HistoryListItem> items;
    private LinkedHashSet<Long> selectedIds = new LinkedHashSet<Long>();

    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowView;

        public RowHolder(LinearLayout v) {
            super(v);
            rowView = v;
        }
    }

    public HistoryAdapter(ActHistoryLog activity, DatabaseHelper dbHelper, ArrayList<HistoryListItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    public Iterable<Long> getSelectedIds() {
        return new ArrayList<Long>(selectedIds);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hist_log_row, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final HistoryListItem item = items.get(position);

        // A reservation shows its start, a task (rsvFromTs -1) the day it was completed.
        Calendar cal = Calendar.getInstance();
        if (item.rsvFromTs != -1) {
            cal.setTimeInMillis(item.rsvFromTs);
            ((TextView) holder.rowView.findViewById(R.id.row_date_tv)).setText(DateTimeFormats.formatFullDateTime(activity, cal));
        } else {
            cal.setTimeInMillis(item.completeTs);
            ((TextView) holder.rowView.findViewById(R.id.row_date_tv)).setText(DateTimeFormats.formatDayMonthYear(activity, cal));
        }

        ((TextView) holder.rowView.findViewById(R.id.row_title_tv)).setText(item.title == null ? "" : item.title);

        TextView commentTv = (TextView) holder.rowView.findViewById(R.id.row_comment_tv);
        if (item.closingComment != null && !item.closingComment.isEmpty()) {
            commentTv.setText(item.closingComment);
            commentTv.setVisibility(View.VISIBLE);
        } else {
            commentTv.setText("");
            commentTv.setVisibility(View.GONE);
        }

        // The listener is dropped before setChecked, so restoring a recycled row's state does not
        // count as a click.
        CheckBox cb = (CheckBox) holder.rowView.findViewById(R.id.row_sel_cb);
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(selectedIds.contains(item.id));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedIds.add(item.id);
                } else {
                    selectedIds.remove(item.id);
                }
            }
        });

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFooter(item.id);
            }
        });
    }
}
